package com.elvavia.logger

enum class DataKey { CATEGORY, ACTION, TIMESTAMP, LABEL, PAGE_NUMBER, TYPE, SECTION }

/**
 * One destination of the Logger (analytics, crash reports): each call reaches every added one.
 */
interface LoggerInterface {
    fun sendData(data: Map<DataKey, String>) {}
    fun define(value: String, key: String) {}
    fun log(level: Int, message: String) {}
}

class Logger {
    companion object {
        private val loggers = java.util.concurrent.CopyOnWriteArrayList<LoggerInterface>()

        fun add(logger: LoggerInterface) {
            loggers.add(logger)
        }

        fun sendData(data: Map<DataKey, String>) = loggers.forEach { it.sendData(data) }

        fun define(value: String, key: String) = loggers.forEach { it.define(value, key) }

        fun log(level: Int, message: String) = loggers.forEach { it.log(level, message) }
    }
}
