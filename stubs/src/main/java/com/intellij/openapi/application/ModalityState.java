// Stand-in for IntelliJ IDEA: a modality state.
package com.intellij.openapi.application;

public class ModalityState {
    public static final ModalityState NON_MODAL = new ModalityState();

    public static ModalityState any() {
        return NON_MODAL;
    }

    public static ModalityState defaultModalityState() {
        return NON_MODAL;
    }
}
