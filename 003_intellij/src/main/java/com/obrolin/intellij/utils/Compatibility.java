/*
 * Looks up a public no-argument getTextEditor method on the SearchTextField's runtime class, calls
 * it and casts the result to JTextField. Any reflection failure is logged as an error and becomes
 * a null return, so callers must handle null.
 */
package com.obrolin.intellij.utils;

import com.intellij.ui.SearchTextField;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JTextField;

import org.jetbrains.annotations.Nullable;

public class Compatibility {
    @Nullable
    public static JTextField getTextEditorWithReflection(SearchTextField field ) {
        Method method = null;
        try {
            // getMethod finds only public methods, including inherited ones.
            method = field.getClass().getMethod("getTextEditor");
        } catch (SecurityException e) {
            ObrolinUtils.LOG.error(e);
        } catch (NoSuchMethodException e) {
            ObrolinUtils.LOG.error(e);
        }
        if (method == null) {
            return null;
        }

        try {
            Object ret = method.invoke(field);
            return (JTextField)ret;
        } catch (IllegalArgumentException e) {
            ObrolinUtils.LOG.error(e);
        } catch (IllegalAccessException e) {
            ObrolinUtils.LOG.error(e);
        } catch (InvocationTargetException e) {
            ObrolinUtils.LOG.error(e);
        }
        return null;
    }
}
