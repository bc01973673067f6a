package com.ae.portal

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/** The config that the launcher downloaded, as Gson parsed it. */
class AppConfig private constructor() {

    private var config = JsonObject()

    fun setConfig(config: JsonObject) {
        this.config = config
    }

    /** The demo games, objects with "lanuchUrl"; empty when the config has none. */
    fun getDemoGameList(): List<JsonElement> {
        return config.getAsJsonArray("demo_game")?.toList() ?: emptyList()
    }

    /** Forgets the config. */
    fun clear() {
        config = JsonObject()
    }

    /** Drops the instance; the next getInstance() starts with no config. */
    fun release() {
        instance = null
    }

    companion object {
        private var instance: AppConfig? = null

        @Synchronized
        fun getInstance(): AppConfig {
            return instance ?: AppConfig().also { instance = it }
        }
    }
}
