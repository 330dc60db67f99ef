package netapp.daemons.ndmpd;

import java.io.IOException;

import netapp.onc.rpc.XDRRMException;

/**
 * Handles the replies for V1 connections.
 */
class NdmpdReplyHandlerV1 {
	/** The session this handler belongs to. */
	protected Ndmpd session;

	/** The data of the replicated NDMP. */
	protected NdmpdData ndmpdData;

	/** The mover of the replicated NDMP. */
	protected NdmpdMover ndmpdMover;

	/** The scsi of the replicated NDMP. */
	protected NdmpdScsi ndmpdScsi;

	/** The tape of the replicated NDMP. */
	protected NdmpdTape ndmpdTape;


	/** The socket input to read from. */
	protected NdmpdInput input;

	/** The socket output to write to. */
	protected NdmpdOutput output;

	/** The version supported. */
	protected short version;

	/** The unique id of the session */
	protected int sessionid;

	protected void setNdmpdData(NdmpdData ndmpdData) {
		this.ndmpdData = ndmpdData;
	}

	protected void setNdmpdMover(NdmpdMover ndmpdMover) {
		this.ndmpdMover = ndmpdMover;
	}

	protected void setNdmpdTape(NdmpdTape ndmpdTape) {
		this.ndmpdTape = ndmpdTape;
	}

	protected void setNdmpdScsi(NdmpdScsi ndmpdScsi) {
		this.ndmpdScsi = ndmpdScsi;
	}


	/** Reads a message from the stream and prepares a reply.
	 */
	protected final NdmpdMessage readMessage() throws IOException, NdmpInternalException {
		// The reply is built by the switch below and then decodes the rest of the message itself,
		// so the header must be fully read first; the method number picks the reply class.
		NdmpdMessage reply;
		NdmpdMessage message = new NdmpdMessage();

		// reset the input stream
		input.resetStream();

		// parse header
		try  {
			// Only a header that cannot be decoded ends the read with an exception; a bad body is
			// turned into an error reply further down.
			message.readHeader(input);
		} catch (XDRRMException e) {
			// error decoding message
			throw new NdmpInternalException("Error decoding header -- format incorrect");
		}

		// allocate reply depending on type of message received
		// and authentication info
		if (!ndmpdData.getAuthenticated()) {
			// we don't have a reply yet. Create one from
			// the passed in request based on the type
			switch (message.getMethod()) {
				// these methods are allowed without authentication
				case NdmpCons.NDMP_CONFIG_GET_HOST_INFO:
					// Before authentication only the config queries and the connect methods 2304
					// to 2306 are dispatched; every other method gets a not-authenticated reply,
					// whatever its message type.
					reply = newNMConfigGetHostInfoReply(message.getSequence());
					break;
				// Message type is not checked in this branch, so an unauthenticated reply message
				// (type 1) is still answered as a request.
				case NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR:
					reply = newNMConfigGetButypeAttrReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE:
					reply = newNMConfigGetConnectionTypeReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR:
					reply = newNMConfigGetAuthTypeAttrReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO:
					reply = newNMConfigGetButypeInfoReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONFIG_GET_SERVER_INFO:
					reply = newNMConfigGetServerInfoReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONNECT_OPEN:
					reply = newNMConnectOpenReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONNECT_CLIENT_AUTH:
					reply = newNMConnectClientAuthReply(message.getSequence());
					break;
				case NdmpCons.NDMP_CONNECT_CLOSE:
					reply = newNMConnectCloseReply(message.getSequence());
					break;
				// Unknown method numbers also land here before authentication, so an
				// unauthenticated client never sees an invalid-header reply from this switch.
				default:
					reply = newNMNotAuthenticatedMessageReply(message.getSequence(), message.getMethod());
					break;
			}
		} else {
			// message type 0 is a request, 1 is a reply
			if (message.getMsgtype() == NdmpCons.NDMP_MESSAGE_REQUEST) {
				// we don't have a reply yet. Create one from
				// the passed in request based on the type
				switch (message.getMethod()) {
					// After authentication the same method numbers map to the same factories, but
					// each factory may still answer with an invalid-header reply when the active
					// version does not define the method.
					case NdmpCons.NDMP_CONFIG_GET_HOST_INFO:
						reply = newNMConfigGetHostInfoReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR:
						reply = newNMConfigGetButypeAttrReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE:
						reply = newNMConfigGetConnectionTypeReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR:
						reply = newNMConfigGetAuthTypeAttrReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO:
						reply = newNMConfigGetButypeInfoReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_FS_INFO:
						reply = newNMConfigGetFsInfoReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_TAPE_INFO:
						reply = newNMConfigGetTapeInfoReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_SCSI_INFO:
						reply = newNMConfigGetScsiInfoReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONFIG_GET_SERVER_INFO:
						reply = newNMConfigGetServerInfoReply(message.getSequence());
						break;
					// Methods are grouped by their high byte: 0x01 config, 0x02 scsi, 0x03 tape,
					// 0x04 data, 0x09 connect, 0x0A mover; for example 2560 is 0x0A00.
					case NdmpCons.NDMP_SCSI_OPEN:
						reply = newNMScsiOpenReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_CLOSE:
						reply = newNMScsiCloseReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_GET_STATE:
						reply = newNMScsiGetStateReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_SET_TARGET:
						reply = newNMScsiSetTargetReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_RESET_DEVICE:
						reply = newNMScsiResetDeviceReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_RESET_BUS:
						reply = newNMScsiResetBusReply(message.getSequence());
						break;
					case NdmpCons.NDMP_SCSI_EXECUTE_CDB:
						reply = newNMScsiExecuteCdbReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_OPEN:
						reply = newNMTapeOpenReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_CLOSE:
						reply = newNMTapeCloseReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_GET_STATE:
						reply = newNMTapeGetStateReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_MTIO:
						reply = newNMTapeMtioReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_WRITE:
						reply = newNMTapeWriteReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_READ:
						reply = newNMTapeReadReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_SET_RECORD_SIZE:
						reply = newNMTapeSetRecordSizeReply(message.getSequence());
						break;
					case NdmpCons.NDMP_TAPE_EXECUTE_CDB:
						reply = newNMTapeExecuteCdbReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_GET_STATE:
						reply = newNMDataGetStateReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_START_BACKUP:
						reply = newNMDataStartBackupReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_START_RECOVER:
						reply = newNMDataStartRecoverReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_ABORT:
						reply = newNMDataAbortReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_GET_ENV:
						reply = newNMDataGetEnvReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_RESVD1:
						reply = newNMDataResvd1Reply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_RESVD2:
						reply = newNMDataResvd2Reply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_STOP:
						reply = newNMDataStopReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_CONTINUE:
						reply = newNMDataContinueReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_LISTEN:
						reply = newNMDataListenReply(message.getSequence());
						break;
					case NdmpCons.NDMP_DATA_CONNECT:
						reply = newNMDataConnectReply(message.getSequence());
						break;
					// A second connect-open on an authenticated session is refused with an
					// illegal-state reply instead of reopening.
					case NdmpCons.NDMP_CONNECT_OPEN:
						reply = newNMIllegalStateMessageReply(message.getSequence(), message.getMethod());
						break;
					case NdmpCons.NDMP_CONNECT_CLIENT_AUTH:
						reply = newNMConnectClientAuthReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONNECT_CLOSE:
						reply = newNMConnectCloseReply(message.getSequence());
						break;
					case NdmpCons.NDMP_CONNECT_SERVER_AUTH:
						reply = newNMConnectServerAuthReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_GET_STATE:
						reply = newNMMoverGetStateReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_LISTEN:
						reply = newNMMoverListenReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_CONTINUE:
						reply = newNMMoverContinueReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_ABORT:
						reply = newNMMoverAbortReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_STOP:
						reply = newNMMoverStopReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_SET_WINDOW:
						reply = newNMMoverSetWindowReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_READ:
						reply = newNMMoverReadReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_CLOSE:
						reply = newNMMoverCloseReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_SET_RECORD_SIZE:
						reply = newNMMoverSetRecordSizeReply(message.getSequence());
						break;
					case NdmpCons.NDMP_MOVER_CONNECT:
						reply = newNMMoverConnectReply(message.getSequence());
						break;
					// Unknown methods after authentication get an invalid-header reply, unlike the
					// not-authenticated reply given before authentication.
					default:
						reply = newNMInvalidHeaderMessageReply(message.getSequence(), message.getMethod());
						break;
				}
			} else if (message.getMsgtype() == NdmpCons.NDMP_MESSAGE_REPLY) {
				// a reply is not expected by this server
				throw new NdmpInternalException(
					new StringBuffer("Unexpected reply message received for method 0x")
					.append(Integer.toHexString(message.getMethod())).toString());
			} else {
				// a message has been received that is neither
				// request nor reply
				throw new NdmpInternalException(
					new StringBuffer("Received neither request nor reply message for method 0x")
					.append(Integer.toHexString(message.getMethod())).toString());
			}
		}

		// The version must be set before readBody, because the reply may decode its body
		// differently per protocol version.
		try {
			// let the reply decode the body part of the message
			reply.setVersion(version);
			// A decoding error or running out of memory while reading the body is turned into an
			// invalid-body reply, so the session keeps going; the out-of-memory case passes no
			// cause.
			reply.readBody();
		} catch (XDRRMException e) {
			// error decoding message
			reply = newNMInvalidBodyMessageReply(message.getSequence(), message.getMethod(), e);
		} catch (OutOfMemoryError e) {
			// not enough memory to decode message
			reply = newNMInvalidBodyMessageReply(message.getSequence(), message.getMethod(), null);
		}

		// return the reply
		return reply;
	}

	/** Creates a reply to be sent to client if it has a not authorized message.<br>
	 *
	 * @param sequence the sequence number of the message
	 * @param method the method that has been requested
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageNotAuthenticatedMessageReply
	 */
	protected NdmpdMessage newNMNotAuthenticatedMessageReply(int sequence, int method) {
		// Error replies get only the output stream, since they have no body to read.
		return new NdmpdMessageNotAuthenticatedMessageReply(sequence, method, output);
	}

	/** Creates a reply to be sent to client if it has an illegal message.<br>
	 *
	 * @param sequence the sequence number of the message
	 * @param method the method that has been requested
	 *
	 * @see netapp.daemons.ndmpd.NdmpdIllegalStateMessageReply
	 */
	protected NdmpdMessage newNMIllegalStateMessageReply(int sequence, int method) {
		return new NdmpdIllegalStateMessageReply(sequence, method, output);
	}

	/** Creates a reply to be sent to client if it has an invalid message header.<br>
	 *
	 * @param sequence the sequence number of the message
	 * @param method the method that has been requested
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMInvalidHeaderMessageReply(int sequence, int method) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, method, output);
	}

	/** Creates a reply to be sent to client if it has an invalid message body.<br>
	 *
	 * @param sequence the sequence number of the message
	 * @param method the method that has been requested
	 * @param cause the exception leading to the invalid handling of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidBodyMessageReply
	 */
	protected NdmpdMessage newNMInvalidBodyMessageReply(int sequence, int method, XDRRMException cause) {
		// cause may be null, as it is when the body could not be decoded for lack of memory.
		return new NdmpdMessageInvalidBodyMessageReply(sequence, method, cause, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetHostInfo.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetHostInfoV1Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetHostInfoV3Reply
	 */
	protected NdmpdMessage newNMConfigGetHostInfoReply(int sequence) {
		// Version 1 and 2 answer host info with the V1 layout; version 3 overrides this.
		return new NdmpdMessageConfigGetHostInfoV1Reply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetButypeAttr.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetButypeAttrReply
	 */
	protected NdmpdMessage newNMConfigGetButypeAttrReply(int sequence) {
		return new NdmpdMessageConfigGetButypeAttrReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetConnectionType.<br>
	 *
	 * This method has been defined only in version 2 and 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetConnectionTypeReply
	 */
	protected NdmpdMessage newNMConfigGetConnectionTypeReply(int sequence) {
		// Version 1 does not define this method, so it is answered as an invalid header using the
		// method number 258; version 2 and 3 override this.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_CONNECTION_TYPE, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetAuthAttr.<br>
	 *
	 * This method has been defined only in version 2 and 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetAuthTypeAttrReply
	 */
	protected NdmpdMessage newNMConfigGetAuthTypeAttrReply(int sequence) {
		// Version 1 does not define this method; version 2 and 3 override this with a real reply.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetButypeInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetButypeInfoReply
	 */
	protected NdmpdMessage newNMConfigGetButypeInfoReply(int sequence) {
		// Version 1 and 2 do not define this method; only version 3 overrides it.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetFsInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetFsInfoReply
	 */
	protected NdmpdMessage newNMConfigGetFsInfoReply(int sequence) {
		// Not defined before version 3; only version 3 overrides it.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_FS_INFO, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetTapeInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetTapeInfoReply
	 */
	protected NdmpdMessage newNMConfigGetTapeInfoReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_TAPE_INFO, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetScsiInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetScsiInfoReply
	 */
	protected NdmpdMessage newNMConfigGetScsiInfoReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_SCSI_INFO, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetServerInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetServerInfoReply
	 */
	protected NdmpdMessage newNMConfigGetServerInfoReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_SERVER_INFO, output);
	}

	/** Creates a reply to be sent to client for method ScsiOpen.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiOpenReply
	 */
	protected NdmpdMessage newNMScsiOpenReply(int sequence) {
		// Opening the scsi device also gets the tape state, since both can refer to the same
		// device.
		return new NdmpdMessageScsiOpenReply(sequence, ndmpdScsi, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiClose.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiCloseReply
	 */
	protected NdmpdMessage newNMScsiCloseReply(int sequence) {
		return new NdmpdMessageScsiCloseReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiGetState.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiGetStateReply
	 */
	protected NdmpdMessage newNMScsiGetStateReply(int sequence) {
		return new NdmpdMessageScsiGetStateReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiSetTarget.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiSetTargetReply
	 */
	protected NdmpdMessage newNMScsiSetTargetReply(int sequence) {
		return new NdmpdMessageScsiSetTargetReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiResetDevice.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiResetDeviceReply
	 */
	protected NdmpdMessage newNMScsiResetDeviceReply(int sequence) {
		return new NdmpdMessageScsiResetDeviceReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiResetBus.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiResetBusReply
	 */
	protected NdmpdMessage newNMScsiResetBusReply(int sequence) {
		return new NdmpdMessageScsiResetBusReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method ScsiExecuteCdb.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageScsiExecuteCdbReply
	 */
	protected NdmpdMessage newNMScsiExecuteCdbReply(int sequence) {
		return new NdmpdMessageScsiExecuteCdbReply(sequence, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method TapeOpen.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeOpenReply
	 */
	protected NdmpdMessage newNMTapeOpenReply(int sequence) {
		return new NdmpdMessageTapeOpenReply(sequence, ndmpdTape, ndmpdScsi, input, output);
	}

	/** Creates a reply to be sent to client for method TapeClose.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeCloseReply
	 */
	protected NdmpdMessage newNMTapeCloseReply(int sequence) {
		// Closing the tape also gets the data and mover state, so those are affected when the tape
		// goes away.
		return new NdmpdMessageTapeCloseReply(sequence, ndmpdData, ndmpdMover, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method TapeGetState.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeGetStateReply
	 */
	protected NdmpdMessage newNMTapeGetStateReply(int sequence) {
		return new NdmpdMessageTapeGetStateReply(sequence, ndmpdMover, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method TapeMtio.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeMtioReply
	 */
	protected NdmpdMessage newNMTapeMtioReply(int sequence) {
		return new NdmpdMessageTapeMtioReply(sequence, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method TapeWrite.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeWriteReply
	 */
	protected NdmpdMessage newNMTapeWriteReply(int sequence) {
		return new NdmpdMessageTapeWriteReply(sequence, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method TapeRead.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeReadReply
	 */
	protected NdmpdMessage newNMTapeReadReply(int sequence) {
		return new NdmpdMessageTapeReadReply(sequence, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method TapeSetRecordSize.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeSetRecordSizeReply
	 */
	protected NdmpdMessage newNMTapeSetRecordSizeReply(int sequence) {
		// The tape set-record-size reply works on the mover, not on the tape; version 2 and later
		// no longer support this method.
		return new NdmpdMessageTapeSetRecordSizeReply(sequence, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method TapeExecuteCdb.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageTapeExecuteCdbReply
	 */
	protected NdmpdMessage newNMTapeExecuteCdbReply(int sequence) {
		return new NdmpdMessageTapeExecuteCdbReply(sequence, ndmpdTape, input, output);
	}

	/** Creates a reply to be sent to client for method DataGetState.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataGetStateV1Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataGetStateV2Reply
	 */
	protected NdmpdMessage newNMDataGetStateReply(int sequence) {
		// Version 2 and 3 override this with the V2 layout.
		return new NdmpdMessageDataGetStateV1Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method DataStartBackup.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartBackupV1Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartBackupV2Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartBackupV3Reply
	 */
	protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
		// Each version replaces this with its own V1, V2 or V3 backup reply.
		return new NdmpdMessageDataStartBackupV1Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method DataStartRecover.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartRecoverV1Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartRecoverV2Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartRecoverV3Reply
	 */
	protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
		return new NdmpdMessageDataStartRecoverV1Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method DataAbort.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataAbortReply
	 */
	protected NdmpdMessage newNMDataAbortReply(int sequence) {
		return new NdmpdMessageDataAbortReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method DataGetEnv.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataGetEnvReply
	 */
	protected NdmpdMessage newNMDataGetEnvReply(int sequence) {
		return new NdmpdMessageDataGetEnvReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method DataResvd1.<br>
	 * This method is reserved.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMDataResvd1Reply(int sequence) {
		// Reserved methods are always refused with an invalid-header reply.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_RESVD1, output);
	}

	/** Creates a reply to be sent to client for method DataResvd2.<br>
	 * This method is reserved.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMDataResvd2Reply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_RESVD2, output);
	}

	/** Creates a reply to be sent to client for method DataStop.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStopReply
	 */
	protected NdmpdMessage newNMDataStopReply(int sequence) {
		// Stopping data also needs the session, unlike the other data replies.
		return new NdmpdMessageDataStopReply(sequence, session, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method DataContinue.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataContinueReply
	 */
	protected NdmpdMessage newNMDataContinueReply(int sequence) {
		// Only version 1 supports data-continue; version 2 and 3 override it with an
		// invalid-header reply.
		return new NdmpdMessageDataContinueReply(sequence, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method DataListen.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataListenReply
	 */
	protected NdmpdMessage newNMDataListenReply(int sequence) {
		// Data-listen and data-connect exist only from version 3 on.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_LISTEN, output);
	}

	/** Creates a reply to be sent to client for method DataConnect.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataConnectReply
	 */
	protected NdmpdMessage newNMDataConnectReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_CONNECT, output);
	}

	/** Creates a reply to be sent to client for method ConnectOpen.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConnectOpenReply
	 */
	protected NdmpdMessage newNMConnectOpenReply(int sequence) {
		// Connect-open needs the session, for example to change the protocol version in use.
		return new NdmpdMessageConnectOpenReply(sequence, session, input, output);
	}

	/** Creates a reply to be sent to client for method ConnectClientAuth.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConnectClientAuthReply
	 */
	protected NdmpdMessage newNMConnectClientAuthReply(int sequence) {
		// A successful client authentication is what makes getAuthenticated on ndmpdData true,
		// which opens the second switch in readMessage.
		return new NdmpdMessageConnectClientAuthReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method ConnectClose.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConnectCloseReply
	 */
	protected NdmpdMessage newNMConnectCloseReply(int sequence) {
		return new NdmpdMessageConnectCloseReply(sequence, session, input, output);
	}

	/** Creates a reply to be sent to client for method ConnectServerAuth.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConnectServerAuthReply
	 */
	protected NdmpdMessage newNMConnectServerAuthReply(int sequence) {
		// Server authentication is refused in version 1; version 2 and 3 override this.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONNECT_SERVER_AUTH, output);
	}

	/** Creates a reply to be sent to client for method MoverGetState.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverGetStateReply
	 */
	protected NdmpdMessage newNMMoverGetStateReply(int sequence) {
		// All mover methods are refused in version 1; version 2 overrides them, and mover-connect
		// only in version 3.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_GET_STATE, output);
	}

	/** Creates a reply to be sent to client for method MoverListen.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverListenReply
	 */
	protected NdmpdMessage newNMMoverListenReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_LISTEN, output);
	}

	/** Creates a reply to be sent to client for method MoverContinue.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverContinueReply
	 */
	protected NdmpdMessage newNMMoverContinueReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_CONTINUE, output);
	}

	/** Creates a reply to be sent to client for method MoverAbort.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverAbortReply
	 */
	protected NdmpdMessage newNMMoverAbortReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_ABORT, output);
	}

	/** Creates a reply to be sent to client for method MoverStop.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverStopReply
	 */
	protected NdmpdMessage newNMMoverStopReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_STOP, output);
	}

	/** Creates a reply to be sent to client for method MoverSetWindow.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverSetWindowReply
	 */
	protected NdmpdMessage newNMMoverSetWindowReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_SET_WINDOW, output);
	}

	/** Creates a reply to be sent to client for method MoverRead.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverReadReply
	 */
	protected NdmpdMessage newNMMoverReadReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_READ, output);
	}

	/** Creates a reply to be sent to client for method MoverClose.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverCloseReply
	 */
	protected NdmpdMessage newNMMoverCloseReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_CLOSE, output);
	}

	/** Creates a reply to be sent to client for method MoverSetRecordSize.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverSetRecordSizeReply
	 */
	protected NdmpdMessage newNMMoverSetRecordSizeReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_SET_RECORD_SIZE, output);
	}

	/** Creates a reply to be sent to client for method MoverConnect.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverConnectReply
	 */
	protected NdmpdMessage newNMMoverConnectReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_MOVER_CONNECT, output);
	}

	/** Creates a new reply handler.
	 * @param input the socket input
	 * @param output the socket output
	 * @param session the session this handler belongs to
	 * @param sessionid The unique identification of this ndmp session
	 */
	protected NdmpdReplyHandlerV1(NdmpdInput input, NdmpdOutput output, Ndmpd session, int sessionid) {
		// The ndmpd data, mover, scsi and tape are not set here; the setters must run before
		// readMessage, which reads ndmpdData on every message.
		this.input = input;
		this.output = output;
		this.session = session;
		// Subclasses overwrite version after this constructor, so replies read their body with the
		// subclass's version.
		this.version = 1;
		this.sessionid = sessionid;
	}

}
