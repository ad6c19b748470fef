/*
 * Folds a sequence of chat response chunks, such as those from a streamed completion, into one
 * response. merge takes header fields from the first chunk that has them and keeps the last usage.
 * Each choice goes to mergeChoice, which finds its slot by index and passes the message down to
 * mergeMessage, then to the tool-call and function merges. Every level uses the same
 * find-or-create-then-merge pattern. Text fields are joined in arrival order by append, while
 * role, type and name keep their first non-null value. Each Choice, Message, ToolCall, Function
 * and Usage in the result is created fresh by these methods.
 */
package io.gitee.milklynk;

import io.gitee.milklynk.vo.response.ChatResponse;
import io.gitee.milklynk.vo.response.Choice;
import io.gitee.milklynk.vo.response.Usage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stateless holder: every method is static and no fields are shared between calls.
 */
public class ChatResponseMerger {

    /**
     * Returns an empty ChatResponse rather than null for null or empty input. Header fields keep
     * their first non-null value: chunks with ids null, "a", "b" give "a".
     */
    public static ChatResponse merge(List<ChatResponse> responses) {
        ChatResponse merged = new ChatResponse();

        if (responses == null || responses.isEmpty()) {
            return merged;
        }

        for (ChatResponse response : responses) {
            if (merged.getId() == null) {
                merged.setId(response.getId());
            }
            if (merged.getCreated() == null) {
                merged.setCreated(response.getCreated());
            }
            if (merged.getModel() == null) {
                merged.setModel(response.getModel());
            }
            if (merged.getSystemFingerprint() == null) {
                merged.setSystemFingerprint(response.getSystemFingerprint());
            }
            if (merged.getObject() == null) {
                merged.setObject(response.getObject());
            }

            // Each chunk that carries usage replaces the previous copy, so the last chunk with
            // usage wins.
            if (response.getUsage() != null) {
                merged.setUsage(copyUsage(response.getUsage()));
            }

            if (response.getChoices() != null) {
                for (Choice currentChoice : response.getChoices()) {
                    mergeChoice(merged, currentChoice);
                }
            }
        }
        return merged;
    }

    private static void mergeChoice(ChatResponse merged, Choice currentChoice) {
        // The choices list is created on the first choice seen, so if no chunk has choices the
        // result keeps a null list.
        List<Choice> mergedChoices = merged.getChoices() != null ? merged.getChoices() : new ArrayList<>();
        merged.setChoices(mergedChoices);

        // A missing index is treated as 0, so index-less fragments join the first slot.
        Integer index = (currentChoice.getIndex() != null) ? currentChoice.getIndex() : 0;
        Choice targetChoice = findOrCreateMergedChoice(mergedChoices, index);

        // The last non-null finish reason wins; chunks without one leave it unchanged.
        if (currentChoice.getFinishReason() != null) {
            targetChoice.setFinishReason(currentChoice.getFinishReason());
        }

        if (currentChoice.getMessage() != null) {
            // The message is created only once some chunk carries one.
            if (targetChoice.getMessage() == null) {
                targetChoice.setMessage(new Choice.Message());
            }
            mergeMessage(targetChoice.getMessage(), currentChoice.getMessage());
        }
    }

    /**
     * Linear search by index; new slots are appended, so the list follows first appearance, not
     * index order: indices 1 then 0 give slots [1, 0].
     */
    private static Choice findOrCreateMergedChoice(List<Choice> mergedChoices, Integer index) {
        for (Choice choice : mergedChoices) {
            if (Objects.equals(choice.getIndex(), index)) {
                return choice;
            }
        }
        Choice newChoice = new Choice();
        newChoice.setIndex(index);
        mergedChoices.add(newChoice);
        return newChoice;
    }

    private static void mergeMessage(Choice.Message mergedMsg, Choice.Message currentMsg) {
        // Role keeps the first non-null value, while content and reasoning are concatenated: "Hel"
        // then "lo" gives "Hello".
        if (mergedMsg.getRole() == null) {
            mergedMsg.setRole(currentMsg.getRole());
        }
        mergedMsg.setContent(append(mergedMsg.getContent(), currentMsg.getContent()));
        mergedMsg.setReasoningContent(append(mergedMsg.getReasoningContent(), currentMsg.getReasoningContent()));
        if (currentMsg.getToolCalls() != null) {
            // The tool-call list is created only when a chunk has tool calls.
            if (mergedMsg.getToolCalls() == null) {
                mergedMsg.setToolCalls(new ArrayList<>());
            }
            mergeToolCalls(mergedMsg.getToolCalls(), currentMsg.getToolCalls());
        }
    }

    /**
     * Tool calls are matched by id; a fragment with a null id continues the last call, as only a
     * call's first chunk carries its id.
     */
    private static void mergeToolCalls(List<Choice.Message.ToolCall> mergedCalls, List<Choice.Message.ToolCall> currentCalls) {
        for (Choice.Message.ToolCall currentCall : currentCalls) {
            // Example: fragments (id "c1", arguments "{\"a\"") then (null, ":1}") yield one call
            // c1 with arguments "{\"a\":1}". A null id with no calls yet falls through to
            // findOrCreateToolCall, which creates a call whose id is null.
            Choice.Message.ToolCall targetCall = currentCall.getId() == null && !mergedCalls.isEmpty()
                    ? mergedCalls.getLast() : findOrCreateToolCall(mergedCalls, currentCall.getId());
            mergeSingleToolCall(targetCall, currentCall);
        }
    }

    /**
     * A repeated id resumes the earlier call even if other calls were added after it.
     */
    private static Choice.Message.ToolCall findOrCreateToolCall(List<Choice.Message.ToolCall> mergedCalls, String id) {
        for (Choice.Message.ToolCall call : mergedCalls) {
            if (Objects.equals(call.getId(), id)) {
                return call;
            }
        }
        Choice.Message.ToolCall newCall = new Choice.Message.ToolCall();
        newCall.setId(id);
        mergedCalls.add(newCall);
        return newCall;
    }

    private static void mergeSingleToolCall(Choice.Message.ToolCall merged, Choice.Message.ToolCall current) {
        // Type keeps its first non-null value; the function is created only when a fragment
        // carries one.
        if (merged.getType() == null) {
            merged.setType(current.getType());
        }
        if (current.getFunction() != null) {
            if (merged.getFunction() == null) {
                merged.setFunction(new Choice.Message.ToolCall.Function());
            }
            mergeFunction(merged.getFunction(), current.getFunction());
        }
    }

    private static void mergeFunction(Choice.Message.ToolCall.Function mergedFunc, Choice.Message.ToolCall.Function currentFunc) {
        if (mergedFunc.getName() == null) {
            mergedFunc.setName(currentFunc.getName());
        }
        // Argument fragments are concatenated in order, so the full argument text exists only
        // after the last chunk.
        mergedFunc.setArguments(append(mergedFunc.getArguments(), currentFunc.getArguments()));
    }

    /**
     * Null on either side is absorbed, so a chunk without a fragment leaves the text as it is.
     */
    private static String append(String existing, String current) {
        // Example: append(null, "a") is "a", append("a", "b") is "ab", and append(null, null)
        // stays null rather than becoming an empty string.
        return existing == null ? current : current == null ? existing : (existing + current);
    }

    private static Usage copyUsage(Usage source) {
        // merge only calls this with a non-null usage, so this guard serves other callers.
        if (source == null) return null;
        Usage usage = new Usage();
        usage.setCompletionTokens(source.getCompletionTokens());
        usage.setPromptTokens(source.getPromptTokens());
        usage.setPromptCacheHitTokens(source.getPromptCacheHitTokens());
        usage.setPromptCacheMissTokens(source.getPromptCacheMissTokens());
        usage.setTotalTokens(source.getTotalTokens());
        // The details object is copied as well, so the result shares neither the chunk's Usage nor
        // its details; only the reasoning-token count is carried over.
        if (source.getCompletionTokensDetails() != null) {
            Usage.CompletionTokensDetails details = new Usage.CompletionTokensDetails();
            details.setReasoningTokens(source.getCompletionTokensDetails().getReasoningTokens());
            usage.setCompletionTokensDetails(details);
        }
        return usage;
    }
}
