/*
 * Keeps the default API base URL and the chat completions path as separate values.
 */
package io.gitee.milklynk.vo.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum Uri {
    DEFAULT_BASE_URL("https://api.deepseek.com"),
    CHAT_URI("/chat/completions");

    private final String url;
}
