package palette

/** A named set of colours (role name to colour string) sent by the server. */
class Palette(val paletteId: String, val properties: HashMap<String, String>)
