/*
 * Marks up a file with rule matches from the assistant service across the platform's three
 * external-annotator phases. collectInformation runs a sanitizing visitor over the file and keeps
 * the sanitized copy plus an identifier-to-element map. doAnnotate sends the sanitized file to the
 * service, receives rule arrays keyed by identifier and maps them back to the original elements.
 * apply turns each rule into an annotation with a clickable gutter icon and stores the rule ids on
 * the element. A click opens a balloon with the rule message and, when the element has a qualified
 * name, a Learn More link that posts a query in the background.
 */
package com.obrolin.intellij.lean.assistant.annotation;

import com.obrolin.intellij.lean.assistant.AssistantBridge;
import com.obrolin.intellij.lean.assistant.requests.QueryEventBuilder;
import com.obrolin.intellij.lean.assistant.responses.RulesQueryResponse;
import com.obrolin.intellij.lean.core.ObrolinIntellijProject;
import com.obrolin.intellij.lean.psi.PsiUtils;
import com.obrolin.intellij.lean.psi.sanitized.JavaTreeSanitizerVisitor;
import com.obrolin.intellij.lean.psi.sanitized.SanitizedFile;
import com.obrolin.intellij.lean.utils.ObrolinUtils;
import com.obrolin.intellij.common.view.ObrolinIcons;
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
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Key;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.ui.awt.RelativePoint;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;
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

/** The class that handles marking up the source file with potential pattern usage errors.
 */
public class RulesExternalAnnotator extends ExternalAnnotator<RulesAnnotationInitialInfo, RulesAnnotationResults> {
    private final Gson gson = new Gson();
    /**
     * User-data key under which apply stores the ids of every rule annotated on an element, in the
     * order the service returned them; each successful apply pass overwrites the previous list.
     */
    public static final Key<List<String>> ANNOTATION_RULE_IDS_KEY = new Key<>("obrolinAnnotationRuleIds");

    @Override
    public RulesAnnotationInitialInfo collectInformation(@NotNull PsiFile file, @NotNull Editor editor, boolean hasErrors) {
        // Returning null here makes the platform skip doAnnotate and apply for this pass, so no
        // request is made until the bridge reports alive.
        if (!AssistantBridge.instance().isAlive()) {//In case Obrolin service is not ready yet
            return null;
        }
        try {
            JavaTreeSanitizerVisitor visitor = new JavaTreeSanitizerVisitor();
            file.accept(visitor);
            RulesAnnotationInitialInfo info = new RulesAnnotationInitialInfo(visitor.getSanitizedPsiFile(),
                    visitor.getSanitizedIdentifierToOriginalElementsMapping());
            return info;
        } catch (ProcessCanceledException pce) {
            throw pce;
        } catch (RuntimeException re) {
            // Any other parsing failure is logged and yields null, which again skips this file's
            // annotation pass.
            ObrolinUtils.LOG.warn("Failed parsing file for annotations.", re);
        }
        return null;
    }

    @Override
    public RulesAnnotationResults doAnnotate(RulesAnnotationInitialInfo collectedInfo) {
        SanitizedFile santizedFile = collectedInfo.getSanitizedFile();
        RulesAnnotationResults result = new RulesAnnotationResults();
        // An empty map here (no matches, or any failure inside getRules) leaves the result empty,
        // so apply adds nothing.
        Map<Integer, RuleAnnotationData[]> rules = getRules(santizedFile);
        Map<Integer, PsiElement> sanitizedIdentifierToOriginalElementsMapping = collectedInfo.getSanitizedIdentifierToOriginalElementsMapping();

        for (Map.Entry<Integer, RuleAnnotationData[]> ruleEntry : rules.entrySet()) {
            // Identifiers come from the service response. One the visitor never assigned has no
            // mapping and is logged instead of annotated; for example, a response key 42 with no
            // entry for 42.
            PsiElement element = sanitizedIdentifierToOriginalElementsMapping.get(ruleEntry.getKey());
            if (element != null) {
                result.addResult(element, ruleEntry.getValue());
            } else {
                ObrolinUtils.LOG.warn("No PsiElement found for instance identifier: " + ruleEntry.getKey() + ". Rules = " + Arrays.toString(ruleEntry.getValue()));
            }
        }

        return result;
    }

    @Override
    public void apply(@NotNull PsiFile file, RulesAnnotationResults annotationResult, @NotNull AnnotationHolder holder) {
        for (Map.Entry<PsiElement, RuleAnnotationData[]> entry : annotationResult.getResults().entrySet()) {
            try {
                // Ids are added only after each annotation is made, so a failure midway skips the
                // putUserData below and leaves the element's previous id list in place.
                List<String> ruleIds = new ArrayList<>(entry.getValue().length);
                for (RuleAnnotationData rule : entry.getValue()) {
                    makeAnnotation(holder, entry.getKey(), rule);
                    ruleIds.add(rule.getId());
                }
                entry.getKey().putUserData(ANNOTATION_RULE_IDS_KEY, ruleIds);
            } catch (RuntimeException re) {
                ObrolinUtils.LOG.warn("Failed to apply a rule annotation. Rules = " + Arrays.toString(entry.getValue()), re);
            }
        }
    }

    /**
     * Creates one annotation on the element with the rule name as its message, at a level chosen
     * by severity, and attaches a gutter renderer whose icon colour follows the same severity.
     */
    private void makeAnnotation(AnnotationHolder holder, PsiElement psiElement, RuleAnnotationData rule) {
        Annotation annotation;
        switch (rule.getSeverity()) {
            case 0:// INFO
                annotation = holder.createInfoAnnotation(psiElement, rule.getName());
                break;
            case 1: // WARNING
                annotation = holder.createWarningAnnotation(psiElement, rule.getName());
                break;
            case 2: // ERROR
                annotation = holder.createErrorAnnotation(psiElement, rule.getName());
                break;
            // Out-of-range severities such as 3 or -1 are logged and shown as warnings, matching
            // the yellow icon chosen in getIcon.
            default:// NOT SUPPOSED TO HAPPEN
                ObrolinUtils.LOG.warn("Unexpected severity " + rule.getSeverity() + " in rule: " + rule);
                annotation = holder.createWarningAnnotation(psiElement, rule.getName());
        }

        annotation.setGutterIconRenderer(new GutterIconRenderer() {
            @Override
            public boolean equals(Object obj) {
                // Equality is by identity, so each annotation gets its own renderer even when two
                // rules share a name.
                return this == obj;
            }

            @Override
            public int hashCode() {
                // Hashes the tooltip, so renderers for rules with the same name share a hash code
                // while still comparing unequal.
                return getTooltipText().hashCode();
            }

            @Override
            public Icon getIcon() {
                final Icon icon;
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
                    default:
                        icon = ObrolinIcons.OBROLIN_YELLOW;
                }
                return icon;
            }

            @Nullable
            @Override
            public AnAction getClickAction() {
                return new AnAction() {
                    @Override
                    public void actionPerformed(AnActionEvent e) {
                        // Only mouse clicks are handled, because the balloon is positioned from
                        // the gutter component that received the click; other input events do
                        // nothing.
                        if (e.getInputEvent() instanceof MouseEvent) {
                            try {
                                // Expects the rule JSON to hold an owner object; a missing owner
                                // throws, and the catch below logs it without showing a balloon. A
                                // missing avatarUrl is allowed and only omits the image cell.
                                JsonElement avatarUrlJson = rule.getRuleJson().get("owner").getAsJsonObject().get("avatarUrl");
                                String avatarUrl = avatarUrlJson != null ? avatarUrlJson.getAsString() : null;
                                StringBuilder htmlBody = new StringBuilder("<table border='0' style='text-align: left; '>")
                                        .append("<tr><th colspan='2' style='text-align: left;'>" + rule.getName() + "</th></tr>")
                                        .append("<tr>");
                                if (avatarUrl != null && !avatarUrl.isEmpty()) {
                                    htmlBody.append("<td width='30px' style='width: 30px; margin-right: 6px;'><img style='display: block; width: 100%' width='100%' height='auto' src='" + avatarUrl + "'/></td>");
                                }
                                // message must be present as a string value; otherwise the click
                                // fails and is logged in the same way.
                                htmlBody.append("<td style='text-align: left; '><p style='margin-top: 3px; '>" + rule.getRuleJson().get("message").getAsString() + "</p>")
                                        .append("</tr>");

                                Optional<String> elementFullyQualifiedName = PsiUtils.getElementFullyQualifiedName(psiElement);
                                // Read now but only used when the link is activated, to find the
                                // project for the query.
                                Editor editor = (Editor) e.getDataContext().getData(CommonDataKeys.EDITOR);

                                final HyperlinkListener hyperlinkListener;
                                // The Learn More link and its listener are added only when the
                                // element yields a qualified name; without one, the balloon gets a
                                // null listener and no link.
                                if (elementFullyQualifiedName.isPresent()) {
                                    htmlBody.append("<a style='color: #505BE4; text-decoration: none' href=''>Learn More</a>");

                                    hyperlinkListener = tooltipEvent -> {
                                        // Only activation (a click on the link) triggers the
                                        // query; hover enter and exit events are ignored.
                                        if (tooltipEvent.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
                                            executeLearnMoreQuery(editor.getProject(), psiElement, elementFullyQualifiedName.get());
                                        }
                                    };
                                } else {
                                    hyperlinkListener = null;
                                }

                                htmlBody.append("</td></table>");
                                Balloon balloon = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(htmlBody.toString(), null, Color.WHITE, hyperlinkListener)
                                        .setAnimationCycle(0).setBlockClicksThroughBalloon(true).createBalloon();


                                // Casts the click source to the gutter component to find the
                                // centre of this annotation's icon, so the balloon opens to its
                                // right; a click from any other component throws and is logged.
                                Point balloonPoint = ((EditorGutterComponentEx) e.getInputEvent().getSource()).getCenterPoint(annotation.getGutterIconRenderer());
                                balloon.show(new RelativePoint(e.getInputEvent().getComponent(), balloonPoint), Balloon.Position.atRight);
                            } catch (RuntimeException re) {
                                ObrolinUtils.LOG.warn("Error on rule annotation click action.", re);
                            }
                        }
                    }
                };
            }

            @Override
            public boolean isNavigateAction() {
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
     * Builds a query to the service's IDE query endpoint from the element's project, its
     * invocation context and the qualified class. It then fires the query on a pooled thread, so
     * the UI thread handling the link click does not wait on the request.
     */
    private static void executeLearnMoreQuery(Project project, PsiElement elem, String elementFullyQualifiedName) {
        QueryEventBuilder qeb = AssistantBridge.instance().postQueryBuilder("/api/ide/query")
                .withClient(ObrolinIntellijProject.getObrolinProject(project))
                .withInvocationContext(PsiUtils.getInvocationContext(elem));
        if (qeb != null) {
            qeb.withFullyQualifiedClass(elementFullyQualifiedName);
            ApplicationManager.getApplication().executeOnPooledThread(() -> AssistantBridge.instance().executeQuery(qeb));
        }
    }

    /**
     * Asks the service which rules match the sanitized file and indexes the returned pairs by
     * instance identifier. The map starts empty, so an empty response, an I/O error or any runtime
     * failure all return no results rather than null.
     */
    private Map<Integer, RuleAnnotationData[]> getRules(SanitizedFile sanitizedFile) {
        Map<Integer, RuleAnnotationData[]> rulesMap = Collections.emptyMap();
        RulesQueryResponse.RuleAnnotationPair[] ruleAnnotationsPairs;
        try {
            ruleAnnotationsPairs = AssistantBridge.instance().buildRulesQueryRequest(sanitizedFile).fireAsObject(RulesQueryResponse.RuleAnnotationPair[].class);
            if (ruleAnnotationsPairs.length > 0) {
                // Collectors.toMap throws IllegalStateException if two pairs share an identifier;
                // the catch below logs it, and the whole response is dropped, leaving the empty
                // map.
                rulesMap = Arrays.stream(ruleAnnotationsPairs).collect(Collectors.toMap(RulesQueryResponse.RuleAnnotationPair::getInstanceIdentifier, RulesQueryResponse.RuleAnnotationPair::getRules));
            }
        } catch (IOException | RuntimeException e) {
            ObrolinUtils.LOG.warn("Failed getting rules for annotations.", e);
        }
        return rulesMap;
    }

}
