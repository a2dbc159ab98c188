package com.gardafen.members.sdk.data

import com.activeandroid.Model
import com.activeandroid.annotation.Column
import com.activeandroid.annotation.Table

/**
 * A rule that decides whether its field is shown: type "SUM" adds the scores of the fields named in
 * questions and compares the sum with score ("EQ", "GT" or "GTEQ").
 */
@Table(name = "field_rules")
class FieldRule : Model() {

    @Column(name = "field")
    var field: FormField? = null

    @Column(name = "type")
    var type: String? = null

    @Column(name = "comparator")
    var comparator: String? = null

    @Column(name = "score")
    var score: Int? = null

    /** Not a column; stored through dbQuestions. */
    var questions: List<String> = ArrayList()

    @Column(name = "questions")
    @JvmField
    var dbQuestions: String = ""

    fun deepCopy(field: FormField?): FieldRule {
        val copy = FieldRule()
        copy.field = field
        copy.type = type
        copy.comparator = comparator
        copy.score = score
        copy.questions = ArrayList(questions)
        return copy
    }
}
