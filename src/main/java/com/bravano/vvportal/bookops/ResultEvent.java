package com.bravano.vvportal.bookops;

/**
 * EventBus payload of the service-list request (WorkerResultBroadcaster.broadcastServiceResult):
 * the caller's flag and user id come back unchanged, with the outcome and, on success, the raw
 * response.
 */
public class ResultEvent {
    /**
     * Both pushFinish and userId come back exactly as the caller passed them, so the receiver can
     * match the result to its request.
     */
    public boolean pushFinish;
    public int userId;
    public boolean success;
    /**
     * Read this only when success is true.
     */
    public String response;

    public ResultEvent(boolean pushFinish, int userId, boolean success, String response) {
        this.pushFinish = pushFinish;
        this.userId = userId;
        this.success = success;
        this.response = response;
    }
}
