package com.pelnotix.staff.ui.me

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector
import com.pelnotix.staff.ui.theme.AqTone

/** Holds the captured arguments and forwards the composer call to the composable. */
class MePartsKtLambda2(val icon: ImageVector, val title: String, val onClick: Function0<*>, val subtitle: String, val tone: AqTone, val value: String, val iconRes: Int, val enabled: Boolean, val description: String, val secondaryTone: AqTone, val titleRes: Int, val showBadge: Boolean, val subtitleRes: Int, val valueRes: Int, val descriptionRes: Int) : Function2<Any?, Any?, Any?> {
    /**
     * The caller must pass a Composer first and an Int second, because the Function2 signature
     * accepts any values.
     */
    override fun invoke(obj: Any?, obj2: Any?): Any? {
        // Both casts throw ClassCastException on other types, and a null in either argument also
        // fails, since neither target type is nullable.
        // The fields are MeRow's twelve arguments, then its change and default flags, which a
        // composable lambda supplies for itself; its compiled form takes the composer and an Int.
        @Suppress("UNCHECKED_CAST")
        val row = @Composable {
            MeRow(this.icon, this.title, this.onClick as () -> Unit, this.subtitle, this.tone, this.value, this.iconRes, this.enabled, this.description, this.secondaryTone, this.titleRes, this.showBadge)
        } as Function2<Composer, Int, Any?>
        return row(obj as Composer, obj2 as Int)
    }
}
