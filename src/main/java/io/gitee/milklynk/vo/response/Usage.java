/*
 * Holds the token counts reported with a reply, and any count the server leaves out stays null. In
 * a stream, usage comes on a chunk; merging chunks that report total_tokens 1 and then 9 yields 9.
 */
package io.gitee.milklynk.vo.response;

import com.alibaba.fastjson2.annotation.JSONField;

import lombok.Data;

@Data
public class Usage {
    @JSONField(name = "completion_tokens")
    private Integer completionTokens;
    @JSONField(name = "prompt_tokens")
    private Integer promptTokens;
    @JSONField(name = "prompt_cache_hit_tokens")
    private Integer promptCacheHitTokens;
    @JSONField(name = "prompt_cache_miss_tokens")
    private Integer promptCacheMissTokens;
    @JSONField(name = "total_tokens")
    private Integer totalTokens;
    @JSONField(name = "completion_tokens_details")
    private CompletionTokensDetails completionTokensDetails;

    @Data
    public static class CompletionTokensDetails {
        @JSONField(name = "reasoning_tokens")
        private Integer reasoningTokens;
    }
}
