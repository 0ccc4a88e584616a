package unnamed;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The socket client as a ContextSink: requests go out through its connection, and each answer is
 * handed to every registered consumer.
 */
public final class TextualCompletionClient implements ContextSink {
    private final List<Consumer<ContextSink.ContextHolder>> consumers = new CopyOnWriteArrayList<>();
    public final CompletionConnection connection;

    public TextualCompletionClient(String token) {
        this.connection = new CompletionConnection(token, holder -> consumers.forEach(consumer -> consumer.accept(holder)));
    }

    @Override
    public void send(CompletionContext2 completionContext) throws IOException {
        connection.send(completionContext);
    }

    @Override
    public void forEachContext(Consumer<ContextSink.ContextHolder> consumer) {
        consumers.add(consumer);
    }
}
