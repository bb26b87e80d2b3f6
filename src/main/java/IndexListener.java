/** Callback that receives an index. */
public interface IndexListener {
    /**
     * Receives the index chosen by the caller.
     */
    public void selectIndex(int index);
}
