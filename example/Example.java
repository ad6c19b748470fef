// Asks the chat completions server one question, blocking and then streamed.
// Run: java -cp "target/classes:$(cat target/classpath.txt)" example/Example.java "question"
// with DEEPSEEK_API_KEY set, and DEEPSEEK_BASE_URL when the server is not the default one.

import io.gitee.milklynk.ChatResponseMerger;
import io.gitee.milklynk.DeepSeek;
import io.gitee.milklynk.vo.enums.Model;
import io.gitee.milklynk.vo.enums.Role;
import io.gitee.milklynk.vo.enums.Uri;
import io.gitee.milklynk.vo.request.ChatRequest;
import io.gitee.milklynk.vo.request.Message;
import io.gitee.milklynk.vo.response.ChatResponse;
import io.gitee.milklynk.vo.response.Choice;
import io.gitee.milklynk.vo.response.StreamCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Runs the blocking call first and exits with status 1 if it fails, so the streamed call only runs
 * after a good blocking reply.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // DEEPSEEK_BASE_URL replaces the library's default base URL only when the variable is set;
        // when it is unset, the default is used.
        String baseUrl = System.getenv().getOrDefault("DEEPSEEK_BASE_URL", Uri.DEFAULT_BASE_URL.getUrl());
        DeepSeek deepSeek = new DeepSeek(System.getenv("DEEPSEEK_API_KEY"), baseUrl);
        // args[0] is required, so running without a question throws ArrayIndexOutOfBoundsException
        // before any request is sent.
        ChatRequest request = ChatRequest.builder()
                .model(Model.DeepSeek_V3.getName())
                .messages(List.of(Message.builder().role(Role.USER.getType()).content(args[0]).build()))
                .build();

        try {
            // The stream flag is still unset here; chatCompletion throws IllegalArgumentException
            // for a request whose stream is true, as DeepSeekTest checks.
            ChatResponse reply = deepSeek.chatCompletion(request);
            // getFirst throws when choices is empty, and that exception is caught below like a
            // failed request.
            System.out.println("Reply: " + reply.getChoices().getFirst().getMessage().getContent());
            System.out.println("Usage: " + reply.getUsage());
        } catch (Exception e) {
            System.out.println("Error: " + e.getMessage());
            System.exit(1);
        }

        // Every chunk is kept so that onComplete can fold them into one reply.
        List<ChatResponse> chunks = new ArrayList<>();
        // main waits on this latch so it does not exit before onComplete or onError runs.
        CountDownLatch done = new CountDownLatch(1);
        System.out.print("Streamed:");
        // The same request, now with stream set by chatCompletionStream.
        deepSeek.chatCompletionStream(request, new StreamCallback() {
            @Override
            public void onResponse(ChatResponse response) {
                chunks.add(response);
                for (Choice choice : response.getChoices()) {
                    // Some chunks carry only a role, reasoning text or a finish reason, so choices
                    // without content are skipped instead of printing null.
                    if (choice.getMessage() != null && choice.getMessage().getContent() != null) {
                        System.out.print(" [" + choice.getMessage().getContent() + "]");
                    }
                }
            }

            @Override
            public void onComplete() {
                // The merge joins each choice's pieces in order; for example, "Hel" and "lo" for
                // choice 0 give "Hello".
                ChatResponse merged = ChatResponseMerger.merge(chunks);
                System.out.println();
                System.out.println("Merged: " + merged.getChoices().getFirst().getMessage().getContent());
                done.countDown();
            }

            @Override
            public void onError(Exception e) {
                System.out.println();
                System.out.println("Error: " + e.getMessage());
                // Counting down on error too keeps the await below from waiting forever when the
                // stream fails.
                done.countDown();
            }
        });
        // await has no time limit, so it returns only after one of the two callbacks has run.
        done.await();
        // OkHttp's threads would keep the JVM up for a minute after the stream.
        System.exit(0);
    }
}
