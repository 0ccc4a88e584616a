/*
 * Runs backend rule checks for a file through IntelliJ's three-step external annotator flow.
 * collectInformation sanitizes the PSI tree and records identifier-to-element mappings. doAnnotate
 * sends the sanitized file to the backend and maps each returned instance identifier back to an
 * editor element. apply turns every rule into an info, warning or error annotation with a
 * clickable gutter icon, and stores the rule ids on the element. Clicking the icon opens an HTML
 * balloon about the rule, which may include a Learn More link that fires a backend query for the
 * element's class.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.obrolin.intellij.common.AssistantBridge;
import com.obrolin.intellij.common.auth.AuthTokenHandler;
import com.obrolin.intellij.common.auth.UserInfo;
import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
import com.obrolin.intellij.lean.assistant.JavaEventBuilders;
import com.obrolin.intellij.lean.assistant.completion.InvocationContextHelper;
import com.obrolin.intellij.lean.assistant.completion.NonBlockingQueryBuilder;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.responses.RulesQueryResponse;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.psi.sanitized.JavaTreeSanitizerVisitor;
import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.intellij.lang.annotation.Annotation;
import com.intellij.lang.annotation.AnnotationHolder;
import com.intellij.lang.annotation.ExternalAnnotator;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorGutterComponentEx;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RulesExternalAnnotator extends ExternalAnnotator<RulesAnnotationInitialInfo, RulesAnnotationResults> {

    private final Gson gson = new Gson();

    /**
     * Key under which apply stores, on each annotated PsiElement, the ids of the rules shown for
     * it in backend order; each apply pass replaces the list.
     */
    public static final Key<List<String>> ANNOTATION_RULE_IDS_KEY = Key.create("obrolinAnnotationRuleIds");

    /**
     * Returning null makes doAnnotate and apply do nothing, which happens when the bridge is not
     * alive, when there is no logged-in account name, or when sanitizing throws.
     */
    @Override
    public RulesAnnotationInitialInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
        if (!AssistantBridge.instance().isAlive())
            return null;

        // user hasn't logged in already
        if (StringUtil.isEmpty(AuthTokenHandler.instance().getUserInfo().map(UserInfo::getAccountName).orElse("")))
            return null;

        // Runtime failures while walking the tree go through handleException and yield null, so a
        // parse problem skips annotation for this pass.
        try {
            JavaTreeSanitizerVisitor sanitizer = new JavaTreeSanitizerVisitor();
            file.accept(sanitizer);
            return new RulesAnnotationInitialInfo(sanitizer.getSanitizedPsiFile(), sanitizer.getSanitizedIdentifierToOriginalElementsMapping());
        } catch (RuntimeException e) {
            ObrolinUtils.handleException(e, "Failed parsing file for annotations.");
        }

        return null;
    }

    /**
     * Asks the backend for rules and keeps only entries whose instance identifier maps back to an
     * original element; unknown identifiers are logged and dropped. For example, if the backend
     * returns identifiers 3 and 7 but only 3 is in the mapping, only the element for 3 gets
     * annotations. A runtime failure returns null, so apply skips everything.
     */
    @Override
    public RulesAnnotationResults doAnnotate(RulesAnnotationInitialInfo initialInfo) {
        // A null input means collectInformation bailed out.
        if (initialInfo == null) {
            return null;
        }
        try {
            SanitizedFile sanitizedFile = initialInfo.getSanitizedFile();
            RulesAnnotationResults result = new RulesAnnotationResults();

            // getRules yields an empty map on any failure, so the loop adds nothing and an empty
            // result is returned.
            Map<Integer, RuleAnnotationData[]> rules = getRules(sanitizedFile);
            Map<Integer, PsiElement> sanitizedIdentifierToOriginalElements = initialInfo.getSanitizedIdentifierToOriginalElementsMapping();
            for (Map.Entry<Integer, RuleAnnotationData[]> entry : rules.entrySet()) {

                PsiElement psiElement;
                if ((psiElement = sanitizedIdentifierToOriginalElements.get(entry.getKey())) == null) {
                    ObrolinUtils.LOG.warn("No PsiElement found for instance identifier: " + entry.getKey() + ". Rules = " + Arrays.toString(entry.getValue()));
                } else {
                    result.addResult(psiElement, entry.getValue());
                }
            }

            return result;
        } catch (RuntimeException e) {
            ObrolinUtils.LOG.warn("Failed to annotate collected info", e);
            return null;
        }
    }

    //gets all the rules from the backend.
    private Map<Integer, RuleAnnotationData[]> getRules(SanitizedFile file) {
        // Starting from an empty map means a failed request or an empty reply yields no rules
        // rather than null.
        Map<Integer, RuleAnnotationData[]> rules = Collections.emptyMap();
        try {
            // The request is built from the sanitized file, and the JSON reply is read as an array
            // of identifier/rules pairs.
            RulesQueryResponse.RuleAnnotationPair[] rulesAnnotationPairs = JavaEventBuilders.buildRulesQueryRequest(file).fireAsObject(RulesQueryResponse.RuleAnnotationPair[].class);
            if (rulesAnnotationPairs.length > 0) {
                // If two pairs share an identifier, toMap throws IllegalStateException; the catch
                // below handles it and every rule for the file is dropped.
                rules = Arrays.stream(rulesAnnotationPairs).collect(Collectors.toMap(RulesQueryResponse.RuleAnnotationPair::getInstanceIdentifier,
                        RulesQueryResponse.RuleAnnotationPair::getRules));
            }
        } catch (Exception e) {
            ObrolinUtils.LOG.warn("Failed getting rules for annotations.", e);
        }
        return rules;
    }

    @Override
    public void apply(@NotNull PsiFile file, RulesAnnotationResults rulesAnnotationResults, @NotNull AnnotationHolder holder) {
        // A null input means an earlier step bailed out.
        if (rulesAnnotationResults == null) {
            return;
        }

        //iterate over all PsiElements that we have annotations for
        for (Map.Entry<PsiElement, RuleAnnotationData[]> entry : rulesAnnotationResults.getResults().entrySet()) {
            // Each element gets its own try. A throw partway through its rules keeps the
            // annotations already made for that element but skips storing its id list, and the
            // other elements are unaffected.
            try {
                List<String> ruleIds = new ArrayList<>(entry.getValue().length);
                //iterate over all rules for a PsiElement
                for (RuleAnnotationData rule : entry.getValue()) {
                    makeAnnotation(holder, entry.getKey(), rule);
                    ruleIds.add(rule.getId());
                }
                // This runs only after every annotation for the element succeeded, and it replaces
                // any earlier list.
                entry.getKey().putUserData(ANNOTATION_RULE_IDS_KEY, ruleIds);
            } catch (RuntimeException e) {
                ObrolinUtils.LOG.warn("Failed to apply a rule annotation. Rules = " + Arrays.toString(entry.getValue()), e);
            }
        }
    }

    /**
     * Creates one annotation over the whole element, with the rule name as its message and a level
     * chosen by severity. It then attaches a gutter renderer whose icon colour follows the same
     * severity mapping and whose click opens the details balloon.
     */
    private void makeAnnotation(AnnotationHolder holder, PsiElement psiElement, RuleAnnotationData rule) {
        Annotation annotation;
        switch (rule.getSeverity()) {
            case 0:
                annotation = holder.createInfoAnnotation(psiElement, rule.getName());
                break;
            case 1:
                annotation = holder.createWarningAnnotation(psiElement, rule.getName());
                break;
            case 2:
                annotation = holder.createErrorAnnotation(psiElement, rule.getName());
                break;
            // An unknown severity is logged and falls back to a warning, so the rule is still
            // shown.
            default:
                ObrolinUtils.LOG.warn("Unexpected severity " + rule.getSeverity() + " in rule: " + rule);
                annotation = holder.createWarningAnnotation(psiElement, rule.getName());
                break;
        }
        // The renderer captures rule, psiElement and annotation, so the balloon shows data as it
        // was when the annotation was made.
        annotation.setGutterIconRenderer(new GutterIconRenderer() {
            // Identity equality keeps two renderers with the same tooltip apart. Hashing the
            // tooltip stays consistent with equals, because equal objects are the same object.
            @Override
            public boolean equals(Object obj) {
                return this == obj;
            }

            @Override
            public int hashCode() {
                return getTooltipText().hashCode();
            }

            @NotNull
            @Override
            public Icon getIcon() {
                Icon icon;
                switch (rule.getSeverity()) {
                    case 0:
                        icon = ObrolinIcons.OBROLIN_GREEN;
                        break;
                    case 1:
                        icon = ObrolinIcons.OBROLIN_YELLOW;
                        break;
                    case 2:
                        icon = ObrolinIcons.OBROLIN_RED;
                        break;
                    // The yellow default matches the warning fallback used for unknown severities
                    // above.
                    default:
                        icon = ObrolinIcons.OBROLIN_YELLOW;
                        break;
                }
                return icon;
            }

            @Nullable
            @Override
            public AnAction getClickAction() {
                return new AnAction() {
                    @Override
                    public void actionPerformed(@NotNull AnActionEvent e) {
                        InputEvent inputEvent = e.getInputEvent();
                        // Only mouse clicks are handled, because the balloon is placed relative to
                        // the clicked gutter component.
                        if (!(inputEvent instanceof MouseEvent)) {
                            return;
                        }

                        try {
                            String avatarStr = null;
                            // A missing owner throws here and the catch below suppresses the
                            // balloon; a missing avatarUrl only omits the picture.
                            JsonElement avatar = rule.getRuleJson().get("owner").getAsJsonObject().get("avatarUrl");
                            if (avatar != null) {
                                avatarStr = avatar.getAsString();
                            }

                            // Builds a two-row HTML table: a title row with the rule name, then a
                            // row with an optional avatar cell and a message cell. The name,
                            // avatar URL and message are XML-escaped before insertion.
                            StringBuilder message = new StringBuilder("<table border='0' style='text-align: left; '>");
                            String title = "<tr><th colspan='2' style='text-align: left;'>" +
                                    StringUtil.escapeXmlEntities(StringUtil.notNullize(rule.getName())) + "</th></tr>";
                            message.append(title);
                            message.append("<tr>");
                            if (avatarStr != null && !avatarStr.isEmpty()) {
                                String avatarHtml = "<td width='35' style='width: 35; margin-right: 6px;'><img style='display: block; width: 35' width='35' height='35' src='" +
                                        StringUtil.escapeXmlEntities(avatarStr) + "'/></td>";
                                message.append(avatarHtml);
                            }
                            String messageBodyHtml = "<td style='text-align: left; '><p style='margin-top: 3px; '>" +
                                    StringUtil.escapeXmlEntities(rule.getRuleJson().get("message").getAsString()) + "</p>";
                            message.append(messageBodyHtml);
                            message.append("</tr>");
                            Optional<String> fullyQualifiedClassName = PsiUtils.getElementFullyQualifiedName(psiElement);
                            //the learn more link is shown only if a query can be executed for the element
                            Editor editor;
                            HyperlinkListener hyperlinkListener;
                            // The editor supplies the project for the query, and the qualified
                            // name becomes the query's class, so the link needs both.
                            if ((editor = e.getDataContext().getData(CommonDataKeys.EDITOR)) != null &&
                                    fullyQualifiedClassName.isPresent()) {
                                message.append("<a style='color: #505BE4; text-decoration: none' href=''>Learn More</a>");
                                hyperlinkListener = (event) -> {
                                    // Only ACTIVATED events, i.e. clicks, start the query; hover
                                    // enter and exit events are ignored.
                                    if (event.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                        executeLearnMoreQuery(editor.getProject(), psiElement, fullyQualifiedClassName.get());
                                    }
                                };
                            } else {
                                hyperlinkListener = null;
                            }

                            message.append("</td>");
                            message.append("</table>");

                            BalloonBuilder builder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
                                    message.toString(), null, JBColor.WHITE, hyperlinkListener);
                            // Disables the animation and stops clicks from passing through the
                            // balloon to the editor.
                            builder.setAnimationCycle(0).setBlockClicksThroughBalloon(true);
                            Balloon balloon = builder.createBalloon();

                            Point point;
                            // The click source is cast to the editor gutter, which locates this
                            // icon's centre. A null point leaves the balloon unshown, and any
                            // other source type throws ClassCastException, which is caught below.
                            if ((point = ((EditorGutterComponentEx) inputEvent.getSource()).getCenterPoint(annotation.getGutterIconRenderer())) == null) {
                                return;
                            }

                            balloon.show(new RelativePoint(inputEvent.getComponent(), point), Balloon.Position.atRight);
                        } catch (RuntimeException exception) {
                            ObrolinUtils.LOG.warn("Error on rule annotation click action.", exception);
                        }
                    }
                };
            }

            @Override
            public boolean isNavigateAction() {
                // Marks the gutter icon as having a click action.
                return true;
            }

            @NotNull
            @Override
            public String getTooltipText() {
                return rule.getName() + " (click for details)";
            }
        });
    }

    /**
     * Sends a query to /api/ide/query with the element's invocation context and class, off the
     * calling thread. With the non-blocking feature on and a known project, it goes through
     * NonBlockingQueryBuilder keyed with this class for coalescing, and logs any failure.
     * Otherwise it builds the event immediately and runs it on a pooled thread.
     */
    private static void executeLearnMoreQuery(@Nullable Project project, PsiElement psiElement, String fullyQualifiedClassName) {
        if (ObrolinUtils.useNonBlockingFeature() && project != null) {
            NonBlockingQueryBuilder builder = NonBlockingQueryBuilder.create(
                    () -> JavaEventBuilders.postQueryBuilder("/api/ide/query")
                            .withInvocationContext(InvocationContextHelper.getContext(psiElement)), project)
                    .withCoalesceEquality(RulesExternalAnnotator.class);
            // The callback attaches the project and class before running the query, the same steps
            // as in the fallback branch.
            builder.buildAndRun(queryBuilder -> {
                        AssistantBridge.instance().attachProjectToEvent(queryBuilder, project);
                        queryBuilder.withFullyQualifiedClass(fullyQualifiedClassName);
                        JavaEventBuilders.executeQuery(queryBuilder);
                    },
                    e -> ObrolinUtils.LOG.warn("Error while executing learn more query.", e), true
            );
        } else {
            QueryEventBuilder queryBuilder = JavaEventBuilders.postQueryBuilder("/api/ide/query").
                    withInvocationContext(InvocationContextHelper.getContext(psiElement));
            // If the builder chain returned null, no query is sent.
            if (queryBuilder != null) {
                AssistantBridge.instance().attachProjectToEvent(queryBuilder, project);
                queryBuilder.withFullyQualifiedClass(fullyQualifiedClassName);

                // The hyperlink listener runs on the Swing event thread, so the query runs on a
                // pooled thread to keep the UI responsive.
                ApplicationManager.getApplication().executeOnPooledThread(() -> JavaEventBuilders.executeQuery(queryBuilder));
            }
        }
    }
}
