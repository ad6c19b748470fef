/*
 * Pairs each supported chat model with the identifier the API expects and a description; lookup
 * and toString both use that identifier, so parsing and printing round-trip.
 */
package io.gitee.milklynk.vo.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Model {
    DeepSeek_V3("deepseek-chat", "deepseek通用对话模型"),
    DeepSeek_R1("deepseek-reasoner", "deepseek推理对话模型"),
    ;
    private final String name;

    private final String description;

    /**
     * Matching ignores case, so "DEEPSEEK-CHAT" yields DeepSeek_V3; null or any unmatched name
     * throws IllegalArgumentException.
     */
    public static Model fromModelName(String modelName) {
        for (Model model : values()) {
            if (model.name.equalsIgnoreCase(modelName)) {
                return model;
            }
        }
        throw new IllegalArgumentException("未知模型名称: " + modelName);
    }

    @Override
    public String toString() {
        return name;
    }
}
