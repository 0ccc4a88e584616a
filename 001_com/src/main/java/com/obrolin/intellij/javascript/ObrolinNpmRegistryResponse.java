/*
 * Data holder shaped like an npm registry package document: a map from version string to version
 * entries. Each entry exposes its name, version, dependencies and a distribution whose tarball
 * location is readable. The fields have no setters here.
 */
package com.obrolin.intellij.javascript;

import java.util.Collections;
import java.util.Map;

// fields names map to npm registry api
public class ObrolinNpmRegistryResponse {

    /**
     * Non-static inner classes, so each instance belongs to an enclosing response object.
     */
    public class ObrolinNpmRegistryPackageVersion {
        private String name;

        private String description;
        private String version;
        private ObrolinNpmRegistryPackageDistribution dist;
        private Map<String,String> dependencies;


        public class ObrolinNpmRegistryPackageDistribution {
            private String tarball;

            public String getTarball() {
                return tarball;
            }
        }


        public String getName() {
            return name;
        }


        public String getVersion() {
            return version;
        }

        public ObrolinNpmRegistryPackageDistribution getDist() {
            return dist;
        }

        public Map<String, String> getDependencies() {
            // A missing dependencies field yields the shared empty map, so callers can iterate
            // without a null check but cannot add to it.
            if(this.dependencies != null){
                return this.dependencies;
            } else{
                return Collections.EMPTY_MAP;
            }
        }
    }

    /**
     * Sentinel with a null versions map, so getVersions returns null for it.
     */
    static final ObrolinNpmRegistryResponse NOT_FOUND = new ObrolinNpmRegistryResponse();

    private Map<String,ObrolinNpmRegistryPackageVersion> versions;

    /**
     * Returns the map as stored and may be null.
     */
    public Map<String, ObrolinNpmRegistryPackageVersion> getVersions() {
        return versions;
    }
}
