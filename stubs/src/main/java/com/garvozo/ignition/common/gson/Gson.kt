// Stand-in for the platform host's repackaged gson: its names are handed on to com.google.gson.
package com.garvozo.ignition.common.gson

typealias JsonObject = com.google.gson.JsonObject
typealias JsonArray = com.google.gson.JsonArray
