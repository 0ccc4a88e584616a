/*
 * Supplies module references for non-relative import strings in JavaScript code, but only while a
 * static switch is on. getReferences returns nothing when the switch is off or the path is
 * relative; otherwise it builds the inner reference set, which resolves the path against one
 * default directory. That directory comes from a per-project map, supplied by
 * MissingTypingsInstaller, from package name to the installed path of its typings. A mapped path
 * whose file is gone invalidates that project's cache instead, and an existing file counts only
 * when the project index sees it as library content. References are soft and carry the TYPES_IN_JS
 * weight.
 */
package com.obrolin.intellij.javascript;

import com.obrolin.intellij.common.utils.ObrolinUtils;
import com.intellij.javascript.JSModuleBaseReference;
import com.intellij.lang.javascript.frameworks.amd.JSModuleReference;
import com.intellij.lang.javascript.frameworks.modules.JSDefaultModuleReferenceContributor;
import com.intellij.lang.javascript.frameworks.modules.JSModuleFileReferenceSet;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFileSystemItem;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiReferenceProvider;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReference;
import com.intellij.util.ArrayUtil;
import com.intellij.util.SmartList;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObrolinJSTypesModuleReferenceContributor extends JSDefaultModuleReferenceContributor {

  /**
   * One static flag shared by every instance; it starts false, so the contributor does nothing
   * until setEnabled(true) is called.
   */
  private static AtomicBoolean enabled = new AtomicBoolean(false);

  public static void setEnabled(boolean enabled) {
    // compareAndSet(!enabled, enabled) only writes when the current value differs from the
    // argument, so after the call the flag always equals the argument.
    ObrolinJSTypesModuleReferenceContributor.enabled.compareAndSet(!enabled, enabled);
  }


  @NotNull
  @Override
  protected PsiReference[] getReferences(@NotNull final PsiElement host,
                                         @Nullable final PsiReferenceProvider provider,
                                         String value,
                                         int offset,
                                         boolean useAMD,
                                         String providerId) {
    final PsiReference[] psiReferences;
    if (enabled.get()) {
      // Relative specifiers such as "./util" get no references here; only bare package names are
      // resolved.
      if (JSModuleFileReferenceSet.isRelative(value)) {
        return PsiReference.EMPTY_ARRAY;
      } else {
        // Each call builds a fresh reference set, and getAllReferences yields one reference per
        // path segment.
        psiReferences = new ObrolinJSTypesModuleFileReferenceSet(value, host, offset, provider, providerId).getAllReferences();
        return psiReferences;
      }
    }
    return PsiReference.EMPTY_ARRAY;
  }

  @Override
  public int getDefaultWeight() {
    return JSModuleBaseReference.ModuleTypes.TYPES_IN_JS.weight();
  }

  @Override
  public boolean isApplicable(@NotNull PsiElement host) {
    return enabled.get();
  }

  /**
   * Non-static inner class so its references can read the outer contributor's weight.
   */
  class ObrolinJSTypesModuleFileReferenceSet extends JSModuleFileReferenceSet {
    public ObrolinJSTypesModuleFileReferenceSet(String value, PsiElement host, int offset, PsiReferenceProvider provider, String providerId) {
      super(value, host, offset, provider, providerId);
    }

    @Override
    public FileReference createFileReference(TextRange textRange, int index, String text) {
      // Every segment becomes a soft JSModuleReference with a null context, using the same weight
      // as the set.
      return new JSModuleReference(text, index, textRange, this, null, isSoft()) {
        @Override
        public int getWeight() {
          return ObrolinJSTypesModuleReferenceContributor.this.getDefaultWeight();
        }

        @Override
        public PsiElement bindToElement(final @NotNull PsiElement element) {
          // Binding returns the target unchanged, so rebinding never rewrites the import string.
          return element;
        }
      };
    }

    @NotNull
    @Override
    public Collection<PsiFileSystemItem> computeDefaultContexts() {
      try {
        final PsiElement myElement = getElement();
        // The first segment's text is taken as the package name, e.g. "lodash" for "lodash/fp".
        final FileReference firstFileRef = ArrayUtil.getFirstElement(myReferences);
        final String packageFileReference = firstFileRef != null ? firstFileRef.getText() : null;
        if (!StringUtil.isEmpty(packageFileReference)) {
          final List<PsiFileSystemItem> result = new SmartList<>();
          // getOrDefault with null behaves like get: an unmapped package leaves the result empty.
          final String typingPackagePath =  MissingTypingsInstaller.getPackageToInstallationPath(myElement.getProject()).getOrDefault(packageFileReference, null);
          if(typingPackagePath != null){
            VirtualFile typingPackageFile = LocalFileSystem.getInstance().findFileByPath(typingPackagePath);
            // The path is mapped but the file is no longer on disk, so only the cache is reset and
            // no context is added this time.
            if(typingPackageFile == null){
              // local obrolin typings for package might be outdated - verify & install again
              MissingTypingsInstaller.invalidateProjectCache(myElement.getProject());
            } else{
              // The parent directory becomes the context, so the package name resolves as an entry
              // inside it.
              VirtualFile nodeModulesDir = typingPackageFile.getParent();
              // Files outside library content are ignored and give an empty result.
              if(ProjectFileIndex.getInstance(myElement.getProject()).isInLibrary(typingPackageFile)) {
                final PsiDirectory dir = myElement.getManager().findDirectory(nodeModulesDir);
                if (dir != null) {
                  result.add(dir);
                }
              }
            }
          }
          // Holds at most one directory, and may be empty.
          return result;
        }
      }
      catch (RuntimeException e) {
        // Runtime failures are logged here and fall through to the empty list rather than breaking
        // resolution.
        ObrolinUtils.handleException(e, "Error while computing default contexts. ");
      }
      // Also reached when the first segment is missing or empty.
      return Collections.emptyList();
    }

    @Override
    protected int getWeight() {
      return ObrolinJSTypesModuleReferenceContributor.this.getDefaultWeight();
    }

    @Override
    protected boolean isSoft() {
      // Soft references are not reported as errors when they fail to resolve.
      return true;
    }
  }
}
