/*
 * Holds plugin settings that the platform persists to obrolin.xml through
 * PersistentStateComponent. The platform calls loadState with saved values, or noStateLoaded when
 * nothing is stored; noStateLoaded creates a State stamped with the current time and
 * LATEST_GENERATION. getState hands the same object back for saving. getInstance looks the service
 * up, and if that lookup throws it logs the error and returns a static fallback whose State was
 * initialised the same way. Until loadState or noStateLoaded runs on a service instance, myState
 * is null.
 */
package com.obrolin.intellij.lean.utils;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;

import java.util.Date;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;

@com.intellij.openapi.components.State(name = "ObrolinSettings",
        storages = {@Storage("obrolin.xml")}
)
public class ObrolinPersistentState implements PersistentStateComponent<ObrolinPersistentState.State> {
    private static final int LATEST_GENERATION = 13;

    // Public fields form the persisted settings written to obrolin.xml.
    public static class State {
        /**
         * Stays null until getOrCreateID fills it, unless a saved value was loaded.
         */
        public String id;
        public boolean wasRunBefore;
        public Date firstRun;
        /**
         * init sets this to LATEST_GENERATION; a loaded State keeps the generation it was saved
         * with.
         */
        public int generation;
        boolean wasLoggedInAsUser;

        private void init() {
            firstRun = new Date();
            generation = LATEST_GENERATION;
        }

        public boolean wasRunBefore() {
            return wasRunBefore;
        }

        public ObrolinPersistentState.State setWasRunBefore(boolean wasRunBefore) {
            this.wasRunBefore = wasRunBefore;
            return this;
        }

        public boolean wasLoggedInAsUser() {
            return wasLoggedInAsUser;
        }

        public void markUserLogin() {
            wasLoggedInAsUser = true;
        }

        @NotNull
        public String getOrCreateID() {
            // The first call generates a random UUID and stores it in the State. Later calls, and
            // later sessions once the State is saved, return that same id.
            if (id == null)
                id = UUID.randomUUID().toString();
            String id1 = id;
            return id1;
        }

        public int getGeneration() {
            return generation;
        }

        public Date getFirstRun() {
            return firstRun;
        }


    }

    private static final ObrolinPersistentState FALLBACK_PERSISTENT_STATE;

    static{
        FALLBACK_PERSISTENT_STATE = new ObrolinPersistentState();
        FALLBACK_PERSISTENT_STATE.myState = new State();
        FALLBACK_PERSISTENT_STATE.myState.init();
    }

    public ObrolinPersistentState() {
    }

    public static ObrolinPersistentState getInstance() {
        try {
            return ServiceManager.getService(ObrolinPersistentState.class);
        }
        catch(Throwable t){
            ObrolinUtils.LOG.warn("Error getting Obrolin persistent state", t);
            return FALLBACK_PERSISTENT_STATE;
        }
    }

    State myState;

    @NotNull
    @Override
    public State getState() {
        State myState1 = myState;
        return myState1;
    }

    @Override
    public void loadState(State state) {
        myState = state;
    }

    public void noStateLoaded() {
        myState = new State();
        myState.init();
    }

    // Clears only wasRunBefore; id, firstRun and generation keep their values.
    public void resetState() {
        getState().setWasRunBefore(false);
    }
}
