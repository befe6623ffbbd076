/*
 * Wraps each piece of the controls sheet's Compose state in a read and a write function, so every
 * access goes through the holder's value or intValue. Only editControlsDraft is visible outside
 * the file. It passes the current SettingsDraft to edit along with the live map and revision,
 * stores the result, and then resets the save error.
 */
package dev.selsalio

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

// State accessors used by the controls sheet, and the edit helper for its settings draft.

private fun readDraft(draft: MutableState<SettingsDraft>): SettingsDraft = draft.value

private fun writeDraft(draft: MutableState<SettingsDraft>, value: SettingsDraft) {
    draft.value = value
}

private fun readSubmitted(submitted: MutableState<Map<String, String>>): Map<String, String> = submitted.value

private fun writeSubmitted(submitted: MutableState<Map<String, String>>, value: Map<String, String>) {
    submitted.value = value
}

/**
 * The save error is nullable, and editControlsDraft writes null to mean there is currently no
 * error to show.
 */
private fun readSaveError(saveError: MutableState<String?>): String? = saveError.value

private fun writeSaveError(saveError: MutableState<String?>, value: String?) {
    saveError.value = value
}

// Applies one setting change to the draft and clears the last save error.
internal fun editControlsDraft(
    live: Map<String, String>,
    revision: String,
    draft: MutableState<SettingsDraft>,
    saveError: MutableState<String?>,
    key: String,
    value: String,
) {
    // The draft holder is assigned whatever edit returns, with live and revision handed over
    // alongside the changed key and value.
    writeDraft(draft, readDraft(draft).edit(key, value, live, revision))
    // This runs after the draft write, so an error from an earlier save is no longer shown once
    // the values have been edited.
    writeSaveError(saveError, null)
}

private fun readTitle(title: MutableState<String>): String = title.value

private fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}

private fun readModels(models: MutableState<List<JSONObject>>): List<JSONObject> = models.value

private fun writeModels(models: MutableState<List<JSONObject>>, value: List<JSONObject>) {
    models.value = value
}

private fun readUsage(usage: MutableState<JSONObject>): JSONObject = usage.value

private fun writeUsage(usage: MutableState<JSONObject>, value: JSONObject) {
    usage.value = value
}

private fun readLoading(loading: MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

/**
 * Uses intValue, the primitive Int accessor of MutableIntState, so reading the retry count does
 * not box it.
 */
private fun readRetry(retry: MutableIntState): Int = retry.intValue

private fun writeRetry(retry: MutableIntState, value: Int) {
    retry.intValue = value
}

private fun readCatalogueError(catalogueError: MutableState<String>): String = catalogueError.value

private fun writeCatalogueError(catalogueError: MutableState<String>, value: String) {
    catalogueError.value = value
}
