/*
 * Decides whether a named form field's rule is met. Each question the rule references must first
 * be satisfied in its own right. The scores of those questions are then summed from their live
 * views and compared with the rule's threshold. Fields and their rules are looked up in allFields,
 * while scores are looked up in existingFields, so a question missing from existingFields adds 0.
 * Rule type and comparator arrive as strings and are matched against the private enums' values.
 */
package com.gardafen.members.sdk.utils

import com.gardafen.members.sdk.data.FieldRule
import com.gardafen.members.sdk.data.FormField
import com.gardafen.members.sdk.views.SliderFieldView as FormSlider
import com.gardafen.members.sdk.views.TdFieldView as FormTextFieldContainer

class FieldRuleEvaluator(
    val allFields: List<FormField>,
    private val existingFields: List<FormField>
) {

    private enum class RuleType(val value: String) {
        SUM("SUM")
    }

    private enum class RuleComparator(val value: String) {
        EQUAL("EQ"),
        GREATER("GT"),
        GREATER_OR_EQUAL("GTEQ")
    }

    private fun calculateScore(rule: FieldRule): Int {
        return when (rule.type) {
            // Only the SUM type is recognised; any other type scores 0.
            RuleType.SUM.value -> rule.questions.sumOf { questionName ->
                when (val field = FormField.getFieldByName(existingFields, questionName)) {
                    null -> 0
                    else -> when {
                        field.type == "formTextField" -> {
                            // The spinner's selected position indexes the field's options
                            // directly, so options must line up with the spinner entries index for
                            // index.
                            val spinner = (field.view as FormTextFieldContainer).dropDown
                            if (spinner != null) {
                                field.options[spinner.selectedItemPosition].score
                            } else {
                                0
                            }
                        }

                        field.type == FormSlider.TYPE_NAME -> (field.view as FormSlider).fieldScore
                        else -> 0
                    }
                }
            }

            else -> 0
        }
    }

    private fun matchesScore(score: Int, rule: FieldRule): Boolean {
        // A rule with a null score fails outright, whatever the computed total.
        val ruleScore = rule.score?.toInt() ?: return false

        return when (rule.comparator) {
            // Example: with a total of 5 and a threshold of 5, EQ and GTEQ pass but GT fails; an
            // unrecognised comparator always fails.
            RuleComparator.EQUAL.value -> score == ruleScore
            RuleComparator.GREATER.value -> score > ruleScore
            RuleComparator.GREATER_OR_EQUAL.value -> score >= ruleScore
            else -> false
        }
    }

    fun isFieldSatisfied(fieldName: String): Boolean {
        // An unknown field name counts as unsatisfied, whereas a known field with no rules counts
        // as satisfied.
        val field = FormField.getFieldByName(allFields, fieldName) ?: return false
        val rules = field.rules
        if (rules.isEmpty()) return true // no rules

        // Only the first rule is evaluated
        val rule = rules.first()
        // Each question is checked recursively against its own first rule before any score is
        // summed, so questions must not depend on one another in a cycle.
        val allQuestionsSatisfied = rule.questions.all { question -> isFieldSatisfied(question) }
        if (!allQuestionsSatisfied) return false

        val score = calculateScore(rule)
        return matchesScore(score, rule) // has rule
    }
}
