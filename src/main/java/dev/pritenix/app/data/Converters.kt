package dev.pritenix.app.data

import androidx.room.TypeConverter
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate

/** Room can't persist kotlinx-datetime types directly; store as ISO strings (text columns). */
class Converters {
    /**
     * ISO text for LocalDate sorts in date order for four-digit years, which is what ORDER BY date
     * and >= rely on.
     */
    @TypeConverter fun localDateFromString(value: String?): LocalDate? = value?.let { LocalDate.parse(it) }
    @TypeConverter fun localDateToString(value: LocalDate?): String? = value?.toString()
    @TypeConverter fun instantFromString(value: String?): Instant? = value?.let { Instant.parse(it) }
    @TypeConverter fun instantToString(value: Instant?): String? = value?.toString()
}
