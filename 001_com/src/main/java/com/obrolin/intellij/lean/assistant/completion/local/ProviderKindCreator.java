/*
 * Maps each supported ProviderKind to a provider class and creates a fresh instance on every call
 * through reflection, stamped with the kind it was made for.
 */
package com.obrolin.intellij.lean.assistant.completion.local;

import com.obrolin.intellij.common.completion.ProviderKind;

import java.util.HashMap;
import java.util.Map;

public class ProviderKindCreator {

  private static Map<ProviderKind, Class<? extends BaseCompletionProvider>> MAPPING = new HashMap<ProviderKind, Class<? extends BaseCompletionProvider>>() {{
    put(ProviderKind.CONDITION, ConditionCompletionProvider.class);
    put(ProviderKind.METHOD_PARAMETER, MethodParametersCompletionProvider.class);
    put(ProviderKind.RETURN, ReturnCompletionProvider.class);
  }};

  public static BaseCompletionProvider getProviderInstance(ProviderKind providerKind) throws IllegalAccessException, InstantiationException {
    // newInstance needs an accessible no-argument constructor on the mapped class, and a failure
    // surfaces as the declared checked exceptions.
    BaseCompletionProvider provider = MAPPING.get(providerKind).newInstance();
    provider.setProviderKind(providerKind);
    return provider;
  }

}
