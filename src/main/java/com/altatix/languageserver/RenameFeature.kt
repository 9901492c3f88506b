/*
 * Wraps one flag, prepare, describing a rename capability.
 */
package com.altatix.languageserver

data class RenameFeature(val prepare: Boolean)
