package com.bradavex.drive.client;

/**
 * Unchecked, so the client methods that send requests declare nothing. The message carries the
 * HTTP status and the raw response body, where callers look for details such as a download URL.
 */
public class BradaVexDriveClientException extends RuntimeException {

	private final int statusCode;
	private final String responseBody;

	public BradaVexDriveClientException(String message, int statusCode, String responseBody) {
		super(message + " (HTTP " + statusCode + "): " + responseBody);
		this.statusCode = statusCode;
		this.responseBody = responseBody;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBody() {
		return responseBody;
	}
}
