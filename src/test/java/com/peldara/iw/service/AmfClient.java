package com.peldara.iw.service;

import java.util.Base64;
import java.util.UUID;

import flex.messaging.io.SerializationContext;
import flex.messaging.io.amf.client.AMFConnection;
import flex.messaging.io.amf.client.exceptions.ServerStatusException;
import flex.messaging.messages.AcknowledgeMessage;
import flex.messaging.messages.CommandMessage;
import flex.messaging.messages.ErrorMessage;
import flex.messaging.messages.Message;
import flex.messaging.messages.RemotingMessage;
import flex.messaging.validators.ClassDeserializationValidator;

/**
 * The Flex client's side of the BlazeDS channel my-amf, for tests and tries: ping, login command, remoting calls.
 * <pre>
 * AmfClient c = new AmfClient("http://127.0.0.1:8080/messagebroker/amf");
 * c.login("admin", "admin");
 * Object r = c.call("RequestController", "getVersion");
 * </pre>
 */
public class AmfClient implements AutoCloseable {
	/** A fault the server answered with (ErrorMessage). */
	public static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		public final String faultCode;

		Fault(String faultCode, String faultString) {
			super(faultCode + ": " + faultString);
			this.faultCode = faultCode;
		}
	}

	private final AMFConnection connection = new AMFConnection();
	/**
	 * "nil" until the server assigns an id; sent with every message and replaced by the one in
	 * each reply.
	 */
	private String dsId = "nil";
	/** lets the answers' model beans (com.peldara.iw.*) be created */
	private final ClassDeserializationValidator validator = new ClassDeserializationValidator();

	public AmfClient(String url) throws Exception {
		// A regular expression: lets model beans under com.peldara.iw be created from replies.
		validator.addAllowClassPattern("com\\.peldara\\.iw\\..*");
		connection.connect(url);
		// The ping comes first, so the server assigns the client id before login.
		send(new CommandMessage(CommandMessage.CLIENT_PING_OPERATION));
	}

	/** The login command (RdbmsLoginCommand on the server); false when refused. */
	public boolean login(String user, String password) throws Exception {
		CommandMessage m = new CommandMessage(CommandMessage.LOGIN_OPERATION);
		// Login and logout commands go to the empty destination.
		m.setDestination("");
		// The body is Base64 of "user:password" in UTF-8, e.g. "admin:admin".
		m.setBody(Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8")));
		try {
			send(m);
			return true;
		} catch (Fault f) {
			return false;
		}
	}

	public void logout() throws Exception {
		CommandMessage m = new CommandMessage(CommandMessage.LOGOUT_OPERATION);
		m.setDestination("");
		send(m);
	}

	/** Remoting call destination.operation(args); returns the result, throws Fault on a fault. */
	public Object call(String destination, String operation, Object... args) throws Exception {
		RemotingMessage m = new RemotingMessage();
		m.setDestination(destination);
		m.setOperation(operation);
		m.setBody(args);
		return send(m);
	}

	/** Subscribes to a messaging destination (connect to the polling channel's URL first). */
	public Object subscribe(String destination) throws Exception {
		CommandMessage m = new CommandMessage(CommandMessage.SUBSCRIBE_OPERATION);
		m.setDestination(destination);
		// Each subscription gets a fresh client id.
		m.setClientId(UUID.randomUUID().toString().toUpperCase());
		return send(m);
	}

	/** The messages pushed to this client's subscriptions since the last poll. */
	public Object poll() throws Exception {
		return send(new CommandMessage(CommandMessage.POLL_OPERATION));
	}

	private Object send(Message m) throws Exception {
		m.setMessageId(UUID.randomUUID().toString().toUpperCase());
		m.setHeader(Message.FLEX_CLIENT_ID_HEADER, dsId);
		// Set on the current thread's serialization context before every call, so the reply is
		// read with it.
		SerializationContext.getSerializationContext().setDeserializationValidator(validator);
		Object r;
		try {
			r = connection.call(null, m);
		} catch (ServerStatusException e) {
			if (e.getData() instanceof ErrorMessage) {
				ErrorMessage em = (ErrorMessage) e.getData();
				throw new Fault(em.faultCode, em.faultString);
			}
			// A status without an ErrorMessage becomes a Fault with an empty code.
			throw new Fault("", String.valueOf(e.getData()));
		}
		if (r instanceof Message && ((Message) r).getHeader(Message.FLEX_CLIENT_ID_HEADER) != null)
			dsId = (String) ((Message) r).getHeader(Message.FLEX_CLIENT_ID_HEADER);
		// An acknowledge gives its body; any other reply is returned whole.
		return r instanceof AcknowledgeMessage ? ((Message) r).getBody() : r;
	}

	@Override
	public void close() {
		connection.close();
	}
}
