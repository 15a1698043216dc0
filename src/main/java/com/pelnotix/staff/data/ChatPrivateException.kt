package com.pelnotix.staff.data

/** Raised when the server refuses access to a chat with
 *  `reason = "chat_private"` (HTTP 403). */
class ChatPrivateException(message: String) : ApiException(403, message, code = Api.CHAT_PRIVATE)
