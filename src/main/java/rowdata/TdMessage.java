package rowdata;

/**
 * The message thread a message row stands for: how many threads it groups, whether it was read,
 * and its provider's name and avatar.
 */
public class TdMessage {
    public int numThreads;
    public boolean viewed;
    public String avatarUrl = "";
    public String providerName = "";

    /** An empty message stands for "no messages": the inbox shows its empty row for it. */
    public boolean isEmpty() {
        return providerName == null || providerName.isEmpty();
    }
}
