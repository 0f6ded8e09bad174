/*
 * Holds a data source's internal name, display name and description.
 */
package cn.quatatix.flowmix.data

data class DataSource(
    val name: String,
    val displayName: String,
    val description: String
)
