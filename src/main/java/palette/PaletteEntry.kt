package palette

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/** One stored colour of a palette: its key and value, and the palette it belongs to. */
@Table(name = "palette_entries")
class PaletteEntry() : Model() {

    @Column(name = "key")
    var key: String = ""

    @Column(name = "value")
    var value: String = ""

    @Column(name = "paletteId")
    var paletteId: String = ""

    constructor(key: String, value: String, paletteId: String) : this() {
        this.key = key
        this.value = value
        this.paletteId = paletteId
    }
}
