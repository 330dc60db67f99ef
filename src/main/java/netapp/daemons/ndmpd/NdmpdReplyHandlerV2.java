package netapp.daemons.ndmpd;

/**
 * Handles the replies for V2 connections.
 */
class NdmpdReplyHandlerV2 extends NdmpdReplyHandlerV1 {
	/** Creates a reply to be sent to client for method ConfigGetConnectionType.<br>
	 *
	 * This method has been defined only in version 2 and 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetConnectionTypeReply
	 */
	protected NdmpdMessage newNMConfigGetConnectionTypeReply(int sequence) {
		// From version 2 on, connection-type and auth-type queries are answered for real, also
		// before authentication.
		return new NdmpdMessageConfigGetConnectionTypeReply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetAuthAttr.<br>
	 *
	 * This method has been defined only in version 2 and 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetAuthTypeAttrReply
	 */
	protected NdmpdMessage newNMConfigGetAuthTypeAttrReply(int sequence) {
		return new NdmpdMessageConfigGetAuthTypeAttrReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method TapeSetRecordSize.<br>
	 *
	 * This method is not supported from version 2 of the protocol on.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMTapeSetRecordSizeReply(int sequence) {
		// Record size moves from the tape to the mover in version 2, so the tape method is refused
		// here and mover set-record-size is served instead.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_TAPE_SET_RECORD_SIZE, output);
	}

	/**
	 * @see NdmpdReplyHandlerV1#newNMDataGetStateReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataGetStateV2Reply
	 */
	protected NdmpdMessage newNMDataGetStateReply(int sequence) {
		// Version 2 uses the V2 data-state layout; version 3 inherits this.
		return new NdmpdMessageDataGetStateV2Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMDataStartBackupReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartBackupV2Reply
	 */
	protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
		return new NdmpdMessageDataStartBackupV2Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMDataStartRecoverReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartRecoverV2Reply
	 */
	protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
		return new NdmpdMessageDataStartRecoverV2Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/**
	 * @see NdmpdReplyHandlerV1#newNMDataContinueReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMDataContinueReply(int sequence) {
		// Data-continue is refused from version 2 on; version 3 repeats the same override.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_CONTINUE, output);
	}
	/** Creates a reply to be sent to client for method ConnectServerAuth.<br>
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConnectServerAuthReply
	 */
	protected NdmpdMessage newNMConnectServerAuthReply(int sequence) {
		return new NdmpdMessageConnectServerAuthReply(sequence, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverGetStateReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverGetStateReply
	 */
	protected NdmpdMessage newNMMoverGetStateReply(int sequence) {
		return new NdmpdMessageMoverGetStateReply(sequence, ndmpdData, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverListenReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverListenReply
	 */
	protected NdmpdMessage newNMMoverListenReply(int sequence) {
		return new NdmpdMessageMoverListenReply(sequence, ndmpdData, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverContinueReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverContinueReply
	 */
	protected NdmpdMessage newNMMoverContinueReply(int sequence) {
		return new NdmpdMessageMoverContinueReply(sequence, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverAbortReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverAbortReply
	 */
	protected NdmpdMessage newNMMoverAbortReply(int sequence) {
		return new NdmpdMessageMoverAbortReply(sequence, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverStopReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverStopReply
	 */
	protected NdmpdMessage newNMMoverStopReply(int sequence) {
		// Stopping the mover also needs the session.
		return new NdmpdMessageMoverStopReply(sequence, session, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverSetWindowReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverSetWindowReply
	 */
	protected NdmpdMessage newNMMoverSetWindowReply(int sequence) {
		return new NdmpdMessageMoverSetWindowReply(sequence, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverReadReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverReadReply
	 */
	protected NdmpdMessage newNMMoverReadReply(int sequence) {
		return new NdmpdMessageMoverReadReply(sequence, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverCloseReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverCloseReply
	 */
	protected NdmpdMessage newNMMoverCloseReply(int sequence) {
		return new NdmpdMessageMoverCloseReply(sequence, ndmpdMover, input, output);
	}
	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverSetRecordSizeReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageMoverSetRecordSizeReply
	 */
	protected NdmpdMessage newNMMoverSetRecordSizeReply(int sequence) {
		// This replaces tape set-record-size from version 2 on.
		return new NdmpdMessageMoverSetRecordSizeReply(sequence, ndmpdMover, input, output);
	}

	/** Creates a new reply handler.
	 * @param input the socket input
	 * @param output the socket output
	 * @param session the session this handler belongs to
	 * @param sessionid The unique identification of this ndmp session
	 */
	public NdmpdReplyHandlerV2(NdmpdInput input, NdmpdOutput output, Ndmpd session, int sessionid) {
		super(input, output, session, sessionid);
		// Must follow super, which set version to 1.
		this.version = 2;
	}

}
