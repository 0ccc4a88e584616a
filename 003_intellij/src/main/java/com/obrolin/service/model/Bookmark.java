package com.obrolin.service.model;

/**
 * One usage found in a code pack. An encrypted bookmark's source line is readable only once the
 * decrypt service has decrypted it.
 */
public class Bookmark {
    public String _id;
    public String sourceLine;
    public String filepath;
    public String url;
    public String artifactName;
    /**
     * Slash-separated, e.g. "com/acme/Main".
     */
    public String resourceFullyQualifiedName;
    public String signature;
    public Location location;
    public BookmarkType type;
    public boolean encrypted;
    public boolean decrypted;

    public Location getLocation() {
        return location;
    }

    public String getSourceLine() {
        return sourceLine;
    }

    public String getSignature() {
        return signature;
    }

    public BookmarkType getType() {
        return type;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isDecrypted() {
        return decrypted;
    }

    /**
     * True when there is a readable source line to show.
     */
    public boolean isPresentable() {
        return sourceLine != null && !sourceLine.trim().isEmpty() && (!encrypted || decrypted);
    }
}
