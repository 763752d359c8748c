/*
 * Plain holder that pairs the RequestParams of a request with the ServerResponse it got; both
 * fields stay null until their setters are called.
 */
package cc.selvozo.linkactive.network.http;

public class RequestResult {
    private RequestParams params;
    private ServerResponse response;

    public RequestParams getParams() {
        return params;
    }

    public void setParams(RequestParams params) {
        this.params = params;
    }

    public ServerResponse getResponse() {
        return response;
    }

    public void setResponse(ServerResponse response) {
        this.response = response;
    }
}
