/*
 * Maps Scala PSI elements to cross-reference items made of a class name plus a member name.
 * resolve sends primary constructors and function definitions to private overloads and everything
 * else to JavaXRefResolver. A constructor yields its containing class with an empty member name,
 * and a function yields its class and identifier text. getClassName strips one trailing "$" from
 * qualified names before they are stored.
 */
package com.obrolin.intellij.xref.scala;

import com.obrolin.intellij.xref.XRefItem;
import com.obrolin.intellij.xref.XRefResolver;
import com.obrolin.intellij.xref.java.JavaXRefResolver;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiIdentifier;
import com.intellij.psi.PsiMethod;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.scala.lang.psi.api.toplevel.typedef.ScTemplateDefinition;
import org.jetbrains.plugins.scala.lang.psi.impl.base.ScPrimaryConstructorImpl;
import org.jetbrains.plugins.scala.lang.psi.impl.statements.ScFunctionDefinitionImpl;

class ScalaElementResolver implements XRefResolver {

	@Override
	@Nullable
	public XRefItem resolve(@NotNull PsiElement elem) {
		// Only these two PSI types get Scala-specific handling.
		if (elem instanceof ScPrimaryConstructorImpl) {
			return resolve((ScPrimaryConstructorImpl) elem);
		} 
		if (elem instanceof ScFunctionDefinitionImpl) {
			return resolve((ScFunctionDefinitionImpl) elem);
		}
		
		return JavaXRefResolver.resolve(elem, elem.getProject());
	}

	@Nullable
	private XRefItem resolve(@NotNull ScPrimaryConstructorImpl elem) {
		PsiClass containingClass = elem.getContainingClass();
		if (containingClass != null) {
			// The empty method name marks a constructor reference. A constructor without a
			// containing class resolves to null.
			return new XRefItem(getClassName(containingClass), "");
		}

		return null;
	}

	
	/**
	 * "a.Foo$" becomes "a.Foo". A lone "$" is kept because the length would be zero. A null
	 * qualified name is returned as null.
	 */
	private String getClassName(@NotNull PsiClass elem) {
		String qualifiedClassName = elem.getQualifiedName();
		if (qualifiedClassName != null && qualifiedClassName.endsWith("$")) {
			//get rid of $ suffix
			int len = qualifiedClassName.length() - 1;
			if (len > 0) {
				qualifiedClassName = qualifiedClassName.substring(0, len);
			}
		}

		return qualifiedClassName;
	}

	/**
	 * Overload resolution picks this only when the caller's static type is PsiMethod. Calls typed
	 * as PsiElement go to the dispatching resolve.
	 */
	public XRefItem resolve(@NotNull PsiMethod method) {
		return JavaXRefResolver.resolve(method, method.getProject());
	}

	private XRefItem resolve(@NotNull ScFunctionDefinitionImpl elem) {
		PsiClass containingClass = elem.getContainingClass();
		if (containingClass != null) {
			// If the identifier is null, the else-if branch is skipped and null is returned.
			PsiIdentifier nameIdentifier = elem.getNameIdentifier();
			if (nameIdentifier != null) {
				return new XRefItem(getClassName(containingClass), nameIdentifier.getText());
			}
		} else if (elem.getContainingClassLoose() != null) {
			ScTemplateDefinition def = elem.getContainingClassLoose();
			String qualifiedClassName = def.getQualifiedName();
			String methodName = elem.getName();
			if (qualifiedClassName == null) {
				return null;
			}
			return new XRefItem(qualifiedClassName, methodName);
		}

		return null;
	}
}
