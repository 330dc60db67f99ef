package netapp.daemons.ndmpd;

/**
 * Handles the replies for V3 connections.
 */
class NdmpdReplyHandlerV3 extends NdmpdReplyHandlerV2 {
	/**
	 * @see NdmpdReplyHandlerV1#newNMConfigGetHostInfoReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetHostInfoV1Reply
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetHostInfoV3Reply
	 */
	protected NdmpdMessage newNMConfigGetHostInfoReply(int sequence) {
		// Version 3 uses its own host-info layout.
		return new NdmpdMessageConfigGetHostInfoV3Reply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetButypeAttr.<br>
	 *
	 * This method is not supported in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMConfigGetButypeAttrReply(int sequence) {
		// Version 3 refuses butype-attr, including before authentication, and answers butype-info
		// instead.
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_CONFIG_GET_BUTYPE_ATTR, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetButypeInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageConfigGetButypeInfoReply
	 */
	protected NdmpdMessage newNMConfigGetButypeInfoReply(int sequence) {
		return new NdmpdMessageConfigGetButypeInfoReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetFsInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMConfigGetFsInfoReply(int sequence) {
		return new NdmpdMessageConfigGetFsInfoReply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetTapeInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMConfigGetTapeInfoReply(int sequence) {
		return new NdmpdMessageConfigGetTapeInfoReply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetScsiInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMConfigGetScsiInfoReply(int sequence) {
		return new NdmpdMessageConfigGetScsiInfoReply(sequence, input, output);
	}

	/** Creates a reply to be sent to client for method ConfigGetServerInfo.<br>
	 *
	 * This method has been defined only in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMConfigGetServerInfoReply(int sequence) {
		// Server info is answered for real only in version 3, also before authentication.
		return new NdmpdMessageConfigGetServerInfoReply(sequence, input, output);
	}

	/**
	 * @see NdmpdReplyHandlerV1#newNMDataStartBackupReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartBackupV3Reply
	 */
	protected NdmpdMessage newNMDataStartBackupReply(int sequence) {
		return new NdmpdMessageDataStartBackupV3Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/**
	 * @see NdmpdReplyHandlerV1#newNMDataStartRecoverReply(int)
	 * @see netapp.daemons.ndmpd.NdmpdMessageDataStartRecoverV3Reply
	 */
	protected NdmpdMessage newNMDataStartRecoverReply(int sequence) {
		return new NdmpdMessageDataStartRecoverV3Reply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/** Creates a reply to be sent to client for method DataResvd1.<br>
	 * This method is reserved.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMDataResvd1Reply(int sequence) {
		// Same as the inherited reserved reply; kept so version 3 refuses these explicitly too.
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

	/** Creates a reply to be sent to client for method DataContinue.<br>
	 *
	 * This method is not supported in version 3 of the protocol.
	 *
	 * @param sequence the sequence number of the message
	 *
	 * @see netapp.daemons.ndmpd.NdmpdMessageInvalidHeaderMessageReply
	 */
	protected NdmpdMessage newNMDataContinueReply(int sequence) {
		return new NdmpdMessageInvalidHeaderMessageReply(sequence, NdmpCons.NDMP_DATA_CONTINUE, output);
	}

	/** Creates a reply to be sent to client for method DataListen.<br>
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMDataListenReply(int sequence) {
		return new NdmpdMessageDataListenReply(sequence, ndmpdData, input, output);
	}

	/** Creates a reply to be sent to client for method DataConnect.<br>
	 *
	 * @param sequence the sequence number of the message
	 */
	protected NdmpdMessage newNMDataConnectReply(int sequence) {
		// Data-connect also gets the mover state, since data and mover work together in a session.
		return new NdmpdMessageDataConnectReply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/**
	 * @see NdmpdReplyHandlerV1#newNMMoverConnectReply(int)
	 */
	protected NdmpdMessage newNMMoverConnectReply(int sequence) {
		// Mover-connect exists only from version 3 on; version 2 still refuses it.
		return new NdmpdMessageMoverConnectReply(sequence, ndmpdData, ndmpdMover, input, output);
	}

	/** Creates a new reply handler.
	 * @param input the socket input
	 * @param output the socket output
	 * @param session the session this handler belongs to
	 * @param sessionid The unique identification of this ndmp session
	 */
	public NdmpdReplyHandlerV3(NdmpdInput input, NdmpdOutput output, Ndmpd session, int sessionid) {
		super(input, output, session, sessionid);
		// Must follow super, which set version to 2.
		this.version = 3;
	}

}
