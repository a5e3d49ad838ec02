/*
 * Holds one HTTP reply: its status, optional body text and optional single-valued headers. equals
 * and hashCode use all three fields, including the private headers, so equal replies share the
 * same hash.
 */
package app.net

class ResponseData(val status: Int, val content: String?, private val headers: Map<String, String>?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is ResponseData) return false

        if (status != other.status) return false
        if (content != other.content) return false
        if (headers != other.headers) return false

        return true
    }

    override fun hashCode(): Int {
        var result = status
        // Each field is folded in by multiplying the running result by 31, and a null field adds
        // 0.
        result = 31 * result + (content?.hashCode() ?: 0)
        result = 31 * result + (headers?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ResponseData(status=$status, content=$content, headers=$headers)"
    }

} // end class ResponseData
