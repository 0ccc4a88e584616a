/*
 * Holds one code snippet story, with its nested Meta, MetaVoteData, Origin, Code, Call, Prediction
 * and Location records, and turns it into display text. populateMetaVoteData takes a loosely typed
 * metadata map, picks one provider for the snippet's source, fills a fresh MetaVoteData, stores it
 * on Meta and sets linkUrl. getTooltipText and getOriginText read that stored MetaVoteData without
 * null checks, so populateMetaVoteData must run before them. getHeaderTitle builds a short heading
 * from the title or, failing that, from the container key.
 */
package com.obrolin.intellij.common.model;

import com.obrolin.intellij.common.AssistantBridge;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;

import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

import static com.obrolin.intellij.common.model.MetaVoteDataProviders.OBROLIN;
import static com.obrolin.intellij.common.model.MetaVoteDataProviders.MAVEN;
import static com.obrolin.intellij.common.model.MetaVoteDataProviders.PRIVATE;
import static com.obrolin.intellij.common.model.MetaVoteDataProviders.SOF;
import static com.obrolin.intellij.common.model.MetaVoteDataProviders.UNKNOWN;
import static com.obrolin.intellij.common.utils.ObrolinUtils.LOG;
import static com.obrolin.intellij.common.utils.UIUtils.htmlWrap;
import static java.time.temporal.ChronoField.DAY_OF_MONTH;
import static java.util.Arrays.copyOfRange;

///This class models a snippet story
public class Story {
    /**
     * Overwritten by populateMetaVoteData for non-manual stories; manual stories keep the value
     * passed to the constructor.
     */
    private String linkUrl;
    private Origin origin;
    private Code code;
    private Meta meta;
    /**
     * Neither constructor sets this, so a story built by the copy constructor starts with null
     * calls.
     */
    private Call[] calls;
    private boolean manual;
    /**
     * Gson reads and writes this flag under the JSON key private, which is a Java keyword and so
     * cannot be the field name.
     */
    @SerializedName("private")
    private boolean isPrivate;
    private String title;
    private String containerKey;
    private String artifactName;
    private String artifactVersion;

    public Story(String linkUrl, Origin origin, Code code, Meta meta, boolean manual, boolean isPrivate,
                 String title, String containerKey, String artifactName, String artifactVersion) {
        this.linkUrl = linkUrl;
        this.origin = origin;
        this.code = code;
        this.meta = meta;
        this.manual = manual;
        this.isPrivate = isPrivate;
        this.title = title;
        this.containerKey = containerKey;
        this.artifactName = artifactName;
        this.artifactVersion = artifactVersion;
    }

    /**
     * Shallow copy: the Origin, Code and Meta objects are shared with the source story rather than
     * duplicated.
     */
    public Story(Story another) {
        this(another.getLinkUrl(), another.getOrigin(), another.getCode(), another.getMeta(),
                another.manual, another.isPrivate, another.getTitle(), another.getContainerKey(),
                another.getArtifactName(), another.getArtifactVersion());
    }

    /**
     * Returns false without touching metaVoteData when there is no sof entry. Scores above 999 are
     * shown in whole thousands by integer division, so 1500 becomes 1k and 12345 becomes 12k,
     * while 999 stays 999. The repo parts hold one host label and a null second part, so
     * getOriginText prints that label alone.
     */
    private static boolean tryExtractSofInfo(Map<String, Object> map, MetaVoteData metaVoteData) {
        Object sofObj = map.getOrDefault("sof", null);
        if (sofObj == null) {
            return false;
        }
        Map<String, Object> sof = (Map<String, Object>) sofObj;
        metaVoteData.setExtra("title", sof.getOrDefault("title", null));
        // Numbers go through their string form and Double.valueOf, so values written as 7 or 7.0
        // both give 7; a missing questionScore throws here and is handled by the catch in
        // populateMetaVoteData.
        Integer score = Double.valueOf(sof.getOrDefault("questionScore", null).toString()).intValue();
        String scoreStr = score > 999 ? (score / 1000) + "k" : String.valueOf(score);
        metaVoteData.setExtra("score", scoreStr);
        metaVoteData.setRepoParts(new String[]{"stackoverflow.com", null});
        metaVoteData.setOriginGraphic("sof");
        metaVoteData.setProvider(SOF);
        metaVoteData.setVoteCount(Double.valueOf(String.valueOf(sof.get("answerScore"))).intValue());
        metaVoteData.setTooltip("At least " + addComma(metaVoteData.getVoteCount()) + " up votes");
        return true;
    }

    /**
     * Accepts either a nested github map or, when that is absent, a top-level repo string, and
     * returns false only when both are missing. The repo text is split on slashes, so owner/name
     * gives the parts owner and name.
     */
    private static boolean tryExtractGithubInfo(Map<String, Object> map, MetaVoteData metaVoteData) {
        Object githubObj = map.getOrDefault("github", null);
        String repoParts = null;
        boolean isMap = true;
        if (githubObj == null) {
            isMap = false;
            repoParts = (String) map.getOrDefault("repo", null);
        }
        if (githubObj == null && repoParts == null) {
            return false;
        } else {
            Map<String, Object> github = (Map<String, Object>) githubObj;
            metaVoteData.setProvider(MetaVoteDataProviders.GITHUB);
            metaVoteData.setOriginGraphic("github");
            if (isMap && (github.containsKey("repo"))) {
                metaVoteData.setRepoParts(((String) github.get("repo")).split("/"));
            } else {
                metaVoteData.setRepoParts((repoParts).split("/"));
            }
            // A top-level stars value wins over one inside the github map. With no stars at all,
            // voteCount stays 0 and no tooltip is set, so getTooltipText leaves out the count
            // line.
            Object stars = map.getOrDefault("stars", null);
            if (stars == null && github != null) {
                stars = github.getOrDefault("stars", null);
            }
            if (stars != null) {
                metaVoteData.setVoteCount(Double.valueOf(String.valueOf(stars)).intValue());
                metaVoteData.setTooltip("At least " + Story.addComma(metaVoteData.getVoteCount()) + " stars");
            }
            return true;
        }
    }

    /**
     * Inserts a comma after every digit that is followed by a whole number of three-digit groups
     * up to the end, so 1234567 becomes 1,234,567 and 999 is unchanged.
     */
    private static String addComma(int count) {
        String res = String.valueOf(count);
        return res.replaceAll("(\\d)(?=(\\d\\d\\d)+(?!\\d))", "$1,");
    }

    /**
     * Prints the short month, the ordinal day and a two-digit year; day 22 prints as 22nd and day
     * 11 as 11th.
     */
    private static DateTimeFormatter dayOfMonthFormatter;

    static {
        // The irregular suffixes are put first, so the putIfAbsent loop fills only the remaining
        // days with th, which also yields 11th, 12th and 13th.
        Map<Long, String> monthNames = new HashMap<>(31);
        monthNames.put(1L, "1st");
        monthNames.put(2L, "2nd");
        monthNames.put(3L, "3rd");
        monthNames.put(21L, "21st");
        monthNames.put(22L, "22nd");
        monthNames.put(23L, "23rd");
        monthNames.put(31L, "31st");

        for (long i = 1; i <= 31; i++) {
            monthNames.putIfAbsent(i, i + "th");
        }

        dayOfMonthFormatter = new DateTimeFormatterBuilder()
                .appendPattern("MMM ")
                .appendText(DAY_OF_MONTH, monthNames)
                .appendPattern(" yy")
                .toFormatter();
    }

    private static DateTimeFormatter getFormatter() {
        return dayOfMonthFormatter;
    }

    public Call[] getCalls() {
        return calls;
    }

    public void setCalls(Call[] calls) {
        this.calls = calls;
    }

    /**
     * Builds a new MetaVoteData from metaMap and stores it on this story's Meta; calling it again
     * replaces the earlier result. It also rewrites linkUrl for non-manual stories and chooses the
     * tooltip header.
     */
    public void populateMetaVoteData(@NotNull Map<String, Object> metaMap) {
        MetaVoteData metaVoteData = new MetaVoteData();
        Meta cMeta = getMeta();
        // Meta is created up front so the license and the final MetaVoteData have somewhere to go
        // even when the story arrived without metadata.
        if (cMeta == null) {
            cMeta = new Meta();
            setMeta(cMeta);
        }
        try {
            // The first match wins. A manual public story is OBROLIN, and any private story is
            // PRIVATE before external data is considered. After that, github beats maven, and
            // maven beats sof.
            if (manual && !isPrivate) {
                metaVoteData.setProvider(OBROLIN);
            } else if (isPrivate) {
                metaVoteData.setProvider(PRIVATE);
            } else if (tryExtractGithubInfo(metaMap, metaVoteData)) {
            } else if (tryExtractMavenInfo(metaMap, metaVoteData, cMeta)) {
            } else if (tryExtractSofInfo(metaMap, metaVoteData)) {
                cMeta.setLicense("CC-BY-SA");
            }
        } catch (RuntimeException e) {
            // A RuntimeException from any extractor is logged and the partly filled metaVoteData
            // is kept; the fallback below still applies when no repo parts were set.
            LOG.warn("Error extracting external info, recover by displaying N/A. ", e, false);
        }

        // For public non-manual stories where no extractor set repo parts, the provider becomes
        // UNKNOWN and the origin text shows the artifact name, or the UNKNOWN constant's text when
        // there is no artifact name.
        if (metaVoteData.getRepoParts() == null && !isPrivate && !manual) {
            metaVoteData.setProvider(UNKNOWN);
            String repoParts = UNKNOWN.toString();
            if (getArtifactName() != null) {
                repoParts = getArtifactName();
            }
            metaVoteData.setRepoParts(new String[]{repoParts, null});
        }
        // Manual stories keep the link they were given.
        if (!manual) {
            String linkUrl = cMeta.getUrl();
            // An empty or missing meta URL falls back to the raw source endpoint; otherwise one
            // fixed repository path inside the URL is rewritten to another subdirectory before
            // use.
            String origin = Strings.isNullOrEmpty(linkUrl) ? rawSourceUrl() :
                    Pattern.compile("https:\\/\\/github.com\\/cloudera\\/cm_api\\/tree\\/master\\/src").
                            matcher(linkUrl).replaceAll("https://github.com/cloudera/cm_api/tree/master/java/src");
            // sof pages take no line anchor. Other sources get one pointing at the snippet's first
            // line, so a start line of 42 gives the suffix #L42.
            if (metaVoteData.getProvider() == SOF) {
                setLinkUrl(origin);
            } else {
                setLinkUrl(origin + "#L" + getCode().getStartLine());
            }
        }
        String tooltipHeader = "This snippet was taken from";
        // The header comes from the first matching case: manual stories, then sof stories with a
        // known title, then private stories, then the origin text stored in Meta.
        if (manual) {
            tooltipHeader = "This is canonical example by " + (isPrivate ? "your organization" : "Obrolin");
        } else if (metaVoteData.getProvider() == SOF && metaVoteData.getExtra("title") != null) {
            tooltipHeader += " <b>Stackoverflow</b> question page";
        } else if (isPrivate) {
            tooltipHeader += " your organization's private code. ";
        } else {
            tooltipHeader += " " + getMeta().getOrigin();
        }
        metaVoteData.setTooltipHeader(tooltipHeader);
        cMeta.setMetaVoteData(metaVoteData);
    }

    /**
     * The private query flag is added only for private stories; public stories get the bare raw
     * source path after the connector's base.
     */
    private String rawSourceUrl() {
        return AssistantBridge.AssistantConnector.getBase() + "/web/assistant/code/rs/" + getOrigin().getRawSourceId() +
                (isPrivate ? "?private=true" : "");
    }

    public Origin getOrigin() {
        return origin;
    }

    public void setOrigin(Origin origin) {
        this.origin = origin;
    }

    public String getTitle() {
        return title;
    }

    public String getContainerKey() {
        return containerKey;
    }

    /**
     * Joins the non-empty sections with double line breaks and wraps the whole in html. Every
     * section except the header and the origin text starts with a bold label. Meta and its
     * MetaVoteData are read without null checks.
     */
    public String getTooltipText() {
        String description = emptyStringOrBoldTitle("Description: ", getMeta().getDescription());
        String tagsString = emptyStringOrBoldTitle("Version: ", getMeta().getArtifactVersion());
        String lastUpdateAgo = "";
        MetaVoteData metaVoteData = getMeta().getMetaVoteData();
        if (metaVoteData.getProvider() == MAVEN) {
            // The date extra defaults to an empty string. That, a missing value printed as null,
            // or any text that is not an offset timestamp fails to parse, which drops only the
            // last update line.
            try {
                Object date = metaVoteData.getExtra("date");
                lastUpdateAgo = emptyStringOrBoldTitle("Last update: ",
                        getFormatter().format(OffsetDateTime.parse(String.valueOf(date))));
            } catch (DateTimeParseException e) {
                LOG.warn("Error parsing story last update date ", e, false);
            }
        }
        String license = getMeta().getLicense();
        // Non-manual stories always show a license line, reading Unknown when none is set; manual
        // stories without a license show no such line.
        if (!manual && Strings.isNullOrEmpty(license)) {
            license = "Unknown";
        }
        license = emptyStringOrBoldTitle("License: ", license);
        String usages = "";
        if (metaVoteData.getVoteCount() != 0) {
            // Only maven counts get the Usages label; github and sof counts both get the Stars
            // label.
            usages = emptyStringOrBoldTitle((metaVoteData.getProvider() == MAVEN ? "Usages: " : "Stars: "), metaVoteData.getTooltip());
        }
        String score = "";
        if (metaVoteData.getProvider() == SOF) {
            score = emptyStringOrBoldTitle("Question score: ", String.valueOf(metaVoteData.getExtra("score")));
        }
        String homePage = emptyStringOrBoldTitle("Homepage: ", getMeta().getHomepage());
        String tooltipText = metaVoteData.getTooltipHeader();
        return htmlWrap(String.join(
                "<br/><br/>", Arrays.stream(new String[]{tooltipText, getOriginText(),
                        description, tagsString, lastUpdateAgo, license, usages, score, homePage}).filter(s ->
                        !Strings.isNullOrEmpty(s)).toArray(String[]::new)), "", "html");
    }

    /**
     * Returns an empty string for null or empty text, so the filter in getTooltipText drops that
     * section.
     */
    private String emptyStringOrBoldTitle(String title, String str) {
        return Strings.isNullOrEmpty(str)? "" : htmlWrap(title, "", "b") + str;
    }

    /**
     * The title wins when it is set. Otherwise a key such as a/b/C;m(I)V yields C.m(...),
     * a/b/C;m()V yields C.m(), and a/b/C; yields C; any other key is returned unchanged.
     */
    public String getHeaderTitle() {
        if (title != null) return title;
        // find retries from each later position, so group 1 ends up as the slash-free segment just
        // before the semicolon and group 2 runs up to the first parenthesis.
        Matcher matcher = Pattern.compile("([^/]*);([^(]*)\\(").matcher(containerKey);
        if (matcher.find()) {
            String suffix = (paramsExist(containerKey)) ? "(...)" : "()";
            return matcher.group(1) + "." + matcher.group(2) + suffix;
        }
        if (containerKey.endsWith(";")) {
            return getClassContainerName(containerKey);
        }
        return containerKey;
    }

    /**
     * Keeps only the text between the last slash and the trailing semicolon. This happens only
     * when that slash is past index 0 and the first semicolon is the last character, so x/Y; gives
     * Y, while Y; and a/b;c; come back unchanged.
     */
    private String getClassContainerName(String containerKey) {
        if (containerKey.endsWith(";")) {
            int lastSlash = containerKey.lastIndexOf('/');
            int lastColon = containerKey.indexOf(';');
            if (lastSlash > 0 && lastColon == containerKey.length() - 1) {
                return containerKey.substring(lastSlash + 1, containerKey.length() - 1);
            }
        }
        return containerKey;
    }


    /**
     * find() searches anywhere in the key, so this is true when a '(' is followed by at least one
     * character and then a ')'.
     */
    private boolean paramsExist(String containerKey) {
        return Pattern.compile("\\(.+\\)").matcher(containerKey).find();
    }

    public String getArtifactName() {
        return artifactName;
    }

    public String getArtifactVersion() {
        return artifactVersion;
    }

    public void setArtifactVersion(String artifactVersion) {
        this.artifactVersion = artifactVersion;
    }

    public Code getCode() {
        return code;
    }

    public void setCode(Code code) {
        this.code = code;
    }

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public boolean isManual() {
        return manual;
    }

    /**
     * Group and artifact come from Meta when set. Otherwise they come from artifactName split on
     * dots: the first piece is the artifact and the rest is the group, so x.y.z gives group y.z
     * and artifact x.
     */
    private boolean tryExtractMavenInfo(Map<String, Object> metaMap, MetaVoteData metaVoteData, Meta meta) {
        Object mavenObj = metaMap.getOrDefault("maven", null);
        if (mavenObj == null) {
            return false;
        } else {
            Map<String, Object> maven = (Map<String, Object>) mavenObj;
            String[] groupArtifactNames = getArtifactName().split("\\.");
            String artifactName = meta.getArtifactId();
            if (artifactName == null) {
                artifactName = copyOfRange(groupArtifactNames, 0, 1)[0];
            }
            String groupName = meta.getGroupId();
            if (groupName == null) {
                groupName = String.join(".", copyOfRange(groupArtifactNames, 1, groupArtifactNames.length));
            }
            metaVoteData.setRepoParts(new String[]{groupName, artifactName});
            metaVoteData.setOriginGraphic("maven");
            // A missing usage value becomes the text null, which Double.valueOf rejects with an
            // exception that the catch in populateMetaVoteData handles.
            metaVoteData.setVoteCount(Double.valueOf(String.valueOf(maven.get("usage"))).intValue());
            metaVoteData.setTooltip("At least " + addComma(metaVoteData.getVoteCount()) + " usages");
            metaVoteData.setProvider(MAVEN);
            // Kept for getTooltipText, which parses it as an offset timestamp.
            metaVoteData.setExtra("date", maven.getOrDefault("date", ""));
            return true;
        }
    }

    /**
     * Joins the two repo parts with a slash, or shows only the first when the second is null, so
     * the parts owner and name give owner/name and a sof entry gives only its host label.
     */
    public String getOriginText() {
        String[] repoParts = getMeta().getMetaVoteData().getRepoParts();
        if (repoParts == null) {
            return "";
        }
        String text = repoParts[0];
        if (repoParts[1] != null) {
            text += "/" + repoParts[1];
        }
        return text;
    }

    /**
     * Because the copy constructor shares Meta and Origin, changes made to those through this copy
     * also show in the original story; only the code reference is cleared on the copy.
     */
    public Story analyticsCopy() {
        Story copy = new Story(this);
        copy.setCode(null);
        return copy;
    }

    /**
     * metaVoteData is public and is replaced each time populateMetaVoteData runs on the owning
     * story.
     */
    public static class Meta {
        private String origin;
        private String groupId;
        private String url;
        private String artifactId;
        private String description;
        private String artifactVersion;
        private String license;
        private String homepage;
        public MetaVoteData metaVoteData;

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getArtifactVersion() {
            return artifactVersion;
        }

        public void setArtifactVersion(String artifactVersion) {
            this.artifactVersion = artifactVersion;
        }

        public String getOrigin() {
            return origin;
        }

        public void setOrigin(String origin) {
            this.origin = origin;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public MetaVoteData getMetaVoteData() {
            return metaVoteData;
        }

        public void setMetaVoteData(MetaVoteData metaVoteData) {
            this.metaVoteData = metaVoteData;
        }

        public String getGroupId() {
            return groupId;
        }

        public void setGroupId(String groupId) {
            this.groupId = groupId;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public String getHomepage() {
            return homepage;
        }

        public void setHomepage(String homepage) {
            this.homepage = homepage;
        }
    }

    /**
     * Display data for one provider. repoParts holds two entries, the second possibly null,
     * voteCount stays 0 until an extractor sets it, and extra carries provider-specific values
     * such as title, score or date.
     */
    public static class MetaVoteData {
        String originGraphic;
        String[] repoParts;
        String tooltip;
        int voteCount;

        public String getOriginGraphic() {
            return originGraphic;
        }

        public void setOriginGraphic(String originGraphic) {
            this.originGraphic = originGraphic;
        }

        public String[] getRepoParts() {
            return repoParts;
        }

        public void setRepoParts(String[] repoParts) {
            this.repoParts = repoParts;
        }

        public String getTooltip() {
            return tooltip;
        }

        public void setTooltip(String tooltip) {
            this.tooltip = tooltip;
        }

        public int getVoteCount() {
            return voteCount;
        }

        public void setVoteCount(int voteCount) {
            this.voteCount = voteCount;
        }

        private MetaVoteDataProviders provider;
        Map<String, Object> extra;

        public MetaVoteData() {
            extra = new HashMap<>();
        }

        public MetaVoteDataProviders getProvider() {
            return provider;
        }

        public void setProvider(MetaVoteDataProviders provider) {
            this.provider = provider;
        }

        public void setExtra(String key, Object val) {
            extra.put(key, val);
        }

        /**
         * Returns null both for keys that are absent and for keys stored with a null value.
         */
        public Object getExtra(String key) {
            return extra.getOrDefault(key, null);
        }

        private String tooltipHeader;

        public String getTooltipHeader() {
            return tooltipHeader;
        }

        public void setTooltipHeader(String tooltipHeader) {
            this.tooltipHeader = tooltipHeader;
        }

        private Object description;

        public Object getDescription() {
            return description;
        }

        public void setDescription(Object description) {
            this.description = description;
        }
    }

    public static class Origin {
        private String rawSourceId;

        public String getRawSourceId() {
            return rawSourceId;
        }

        public void setRawSourceId(String rawSourceId) {
            this.rawSourceId = rawSourceId;
        }
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing Story instance.
     */
    public class Code {
        private String full;
        private int startLine;

        public int getStartLine() {
            return startLine;
        }

        public String getFull() {
            return full;
        }

        public void setFull(String full) {
            this.full = full;
        }

        /**
         * Counts lines by splitting on newlines. split drops trailing empty pieces, so text ending
         * in a newline counts no extra line and an empty string counts 1.
         */
        public int getLength() {
            return full.split("\\n").length;
        }
    }

    public static class Call {
        private int position;
        private Location location;
        private String sourceLine;
        private String methodKey;
        private String kind;
        private int predictionIndex;
        private Prediction prediction;

        public Location getLocation() {
            return location;
        }

        public void setLocation(Location location) {
            this.location = location;
        }

        public Prediction getPrediction() {
            return prediction;
        }

        public void setPrediction(Prediction prediction) {
            this.prediction = prediction;
        }

        public String getKind() {
            return kind;
        }

        public void setKind(String kind) {
            this.kind = kind;
        }

        public String getMethodKey() {
            return methodKey;
        }

        public void setMethodKey(String methodKey) {
            this.methodKey = methodKey;
        }
    }

    public static class Prediction {
        private PredictionType type;

        /**
         * Gson maps the JSON values class and method onto these constants.
         */
        public enum PredictionType {
            @SerializedName("class")
            CLASS, @SerializedName("method")
            METHOD;
        }

        private String key;
        private String fullNiceName;

        public String getFullNiceName() {
            return fullNiceName;
        }

        public void setFullNiceName(String fullNiceName) {
            this.fullNiceName = fullNiceName;
        }

        /**
         * Returns the constant name, CLASS or METHOD, not the lowercase JSON value.
         */
        public String getType() {
            return type.toString();
        }

        public PredictionType getPredictionType() {
            return type;
        }

        public void setType(PredictionType type) {
            this.type = type;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        private String niceName;
        private int index;
        @SerializedName("private")
        private boolean isPrivate;

        public String getNiceName() {
            return niceName;
        }

        public void setNiceName(String niceName) {
            this.niceName = niceName;
        }
    }

    public static class Location {
        private String uniteName;
        private String unitFullKey;
        private int line;
        /**
         * Read from and written to the JSON key col.
         */
        @SerializedName("col")
        private int column;
        private int length;

        public int getColumn() {
            return column;
        }

        public void setColumn(int column) {
            this.column = column;
        }

        public int getLine() {
            return line;
        }

        public void setLine(int line) {
            this.line = line;
        }

        public int getLength() {
            return length;
        }

        public void setLength(int length) {
            this.length = length;
        }
    }
}
