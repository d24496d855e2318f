/*
 * Joins config_base_url with a folder and a file name by plain concatenation, so the base has to
 * end with a slash. With base x/, buildCellStylesUrl("home") gives x/cell_styles/home.json.
 */
package com.calletro.zapp.model

import com.calletro.util.AppData

/**
 * Builds the URLs of the configuration CDN files from the `config_base_url` app property.
 */
object APAppMetaData {

    @JvmStatic
    fun buildUrl(folder: String, file: String): String =
        AppData.getProperty("config_base_url", "") + "$folder/$file"

    @JvmStatic
    fun buildCellStylesUrl(layoutId: String?): String = buildUrl("cell_styles", "$layoutId.json")

    @JvmStatic
    fun buildPresetsMappingUrl(layoutId: String?): String = buildUrl("presets_mapping", "$layoutId.json")

    @JvmStatic
    fun buildPipesEndpointUrl(file: String): String = buildUrl("pipes", file)
}
