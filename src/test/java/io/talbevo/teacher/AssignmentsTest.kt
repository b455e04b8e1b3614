/*
 * Tests the assignments tab. The list shows each assignment's type and its submission progress.
 * The detail view shows each student's answer. A new multiple-choice assignment is created only
 * after the server has first rejected it.
 */
package io.talbevo.teacher

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.talbevo.teacher.data.TeacherDate
import org.junit.Test

class AssignmentsTest : AppTest() {
    @Test
    fun assignmentsShowWithEachStudentsAnswer() {
        signedIn()
        click("الواجبات")
        waitFor("جمع الكسور")
        // The progress label reads as submitted count of roster size, here 2 of 3.
        compose.onNodeWithText("اختيار من متعدد · 2 من 3 سلّموا").assertExists()
        compose.onNodeWithText("إجابة كتابية · 1 من 3 سلّموا").assertExists()
        click("جمع الكسور")
        waitFor("ليلى أحمد")
        // The correct option is prefixed with "✓" and the other options with "•", as the last
        // check of the next test also shows.
        compose.onNodeWithText("✓ 1/2").assertExists()
        compose.onNodeWithText("إجابة صحيحة").assertExists()
        compose.onNodeWithText("2/8").assertExists()
        compose.onNodeWithText("إجابة خاطئة").assertExists()
        // The submission time is built through TeacherDate.display, so it matches in any time
        // zone.
        compose.onNodeWithText(TeacherDate.display("2026-12-14T09:40:00Z", "")).assertExists()
        click("رجوع إلى الواجبات")
        click("دورة الماء")
        waitFor("يتبخر الماء ثم يتكاثف ويهطل مطرًا.")
    }

    @Test
    fun aMultipleChoiceAssignmentIsCreatedForAClassAfterTheServerRefusesMissingOptions() {
        signedIn()
        click("الواجبات")
        waitFor("جمع الكسور")
        click("واجب جديد")
        // Clicking the class name chooses which class gets the new assignment.
        click("مراجعة خاصة في الكسور")
        type("عنوان الواجب", "مقارنة الكسور")
        type("التعليمات", "أي الكسرين أكبر؟")
        click("اختيار من متعدد")
        type("الخيار 1", "1/3")
        click("إنشاء الواجب")
        // With only one option filled, the server refuses, and its message appears while the form
        // keeps its input.
        waitFor("أدخل خيارين على الأقل")
        type("الخيار 2", "1/2")
        // Selects the second radio button, which marks "1/2" as the correct option shown later
        // with "✓".
        compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.RadioButton))[1].performClick()
        click("إنشاء الواجب")
        // "0 من 1" shows that the chosen class has a single student and no submissions yet.
        waitFor("اختيار من متعدد · 0 من 1 سلّموا")
        click("مقارنة الكسور")
        waitFor("✓ 1/2")
        compose.onNodeWithText("• 1/3").assertExists()
    }
}
