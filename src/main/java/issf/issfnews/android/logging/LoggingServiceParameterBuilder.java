/*
 * Fluent builder that collects event fields through chained setters and passes them to a
 * LoggingService logClientEvent overload. send uses the ten-argument overload with every collected
 * field, while send(String) uses the five-argument overload with only issue id, event, external
 * error code and error type, plus the given data.
 */
package issf.issfnews.android.logging;

public class LoggingServiceParameterBuilder
{
	private LoggingService.ClientEventErrorType _errorType;
	private String _externalErrorCode;
	private String _integratorId;
	private String _issueId;
	private String _articleId;
	private LoggingService.ClientEvent _event;
	private LoggingService.ClientEventUnderlyingReason _reason;
	private LoggingService.ClientEventPayload _payload;
	private String _responseSizeExpected;
	private String _responseSizeActual;
	private LoggingService _service;
	
	public LoggingServiceParameterBuilder(LoggingService service)
	{
		this._service = service;
		
		// An empty string rather than null means an unset code still appears in the description as
		// externalErrorCode= with nothing after it, since only null values are dropped.
		this._externalErrorCode = "";
		// No setters exist for these four fields, so send always passes them as null and they
		// never reach the data string.
		this._integratorId = null;
		this._articleId = null;
		this._responseSizeExpected = null;
		this._responseSizeActual = null;
	}
	
	public LoggingServiceParameterBuilder setIssueId(String issueId)
	{
		this._issueId = issueId;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEvent(LoggingService.ClientEvent event)
	{
		this._event = event;
		return this;
	}
	
	public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
	{
		this._externalErrorCode = externalErrorCode;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEventErrorType(LoggingService.ClientEventErrorType clientErrorType)
	{
		this._errorType = clientErrorType;
		return this;
	}
	
	public LoggingServiceParameterBuilder setArticleId(String articleId)
	{
		this._articleId = articleId;
		return this;
	}
	
	public LoggingServiceParameterBuilder setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason reason)
	{
		this._reason = reason;
		return this;
	}
	
	public LoggingServiceParameterBuilder setPayload(LoggingService.ClientEventPayload payload)
	{
		this._payload = payload;
		return this;
	}
	
	public void send()
	{
		// An unset issue id, event, error type, reason or payload passes as null and is left out
		// of the request.
		this._service.logClientEvent(this._issueId, this._event, this._externalErrorCode, this._errorType, this._integratorId, this._articleId, this._responseSizeExpected, this._responseSizeActual, this._reason, this._payload);
	}
	
	public void send(String data)
	{
		// Article id, reason and payload set on this builder are ignored by this overload.
		this._service.logClientEvent(this._issueId, this._event, this._externalErrorCode, this._errorType, data);
	}
}
