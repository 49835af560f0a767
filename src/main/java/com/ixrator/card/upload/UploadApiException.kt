package com.ixrator.card.upload

/** Thrown by UploadApi calls; carries the optional HTTP status + server `code`. */
class UploadApiException(val httpStatus: Int?, val errorCode: String?, message: String) : Exception(message)
