// Stand-in for IntelliJ IDEA: keys of the usage tree colors.
package com.intellij.usageView;

import com.intellij.openapi.editor.colors.TextAttributesKey;

public interface UsageTreeColors {
    TextAttributesKey USAGE_LOCATION = TextAttributesKey.createTextAttributesKey("$NUMBER_OF_USAGES");
}
