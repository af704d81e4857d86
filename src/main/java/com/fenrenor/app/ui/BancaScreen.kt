/*
 * Shows a scrollable form where the user edits bank payout details (alias, CBU, CUIT/CUIL, holder
 * and bank name), all held as flows in DashboardViewModel. Every keystroke sends the full set of
 * five current values back through onBankFieldChange, with only the edited field replaced.
 * AuthValidators decides both the inline error messages and whether the save button is enabled.
 * The collected bankState drives the button's loading spinner, a success row that clears itself
 * after four seconds through clearBankState, or an error message below the button.
 */
package com.fenrenor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay

/**
 * Reads and writes all form state through the passed view model and keeps no local state of its
 * own apart from the scroll position; the caller's modifier goes only on the outer Box.
 */
@Composable
fun BancaScreen(
    dashboard: DashboardViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle recomposes the screen whenever a flow emits, and it pauses
    // collection while the lifecycle is below STARTED.
    val bankAlias by dashboard.bankAlias.collectAsStateWithLifecycle()
    val bankCbu by dashboard.bankCbu.collectAsStateWithLifecycle()
    val bankName by dashboard.bankName.collectAsStateWithLifecycle()
    val bankHolder by dashboard.bankHolder.collectAsStateWithLifecycle()
    val bankCuit by dashboard.bankCuit.collectAsStateWithLifecycle()
    val bankState by dashboard.bankState.collectAsStateWithLifecycle()

    // Blank fields are never flagged, so an empty CBU or CUIT shows no error until something is
    // typed; after that, any value the validator rejects turns the field red.
    val cbuError = bankCbu.isNotBlank() && !AuthValidators.isValidCbu(bankCbu)
    val cuitError = bankCuit.isNotBlank() && !AuthValidators.isValidCuit(bankCuit)

    // The effect is keyed on bankState, so a change away from Success within the 4000 ms cancels
    // the pending clear instead of wiping a newer state.
    LaunchedEffect(bankState) {
        if (bankState is SaveUiState.Success) {
            delay(4000)
            dashboard.clearBankState()
        }
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(arenaDashboardBackground),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .padding(horizontal = 16.dp),
        ) {
            Spacer(Modifier.height(12.dp))
            StyledScreenHeader(title = "PAGOS / BANCA")
            Spacer(Modifier.height(6.dp))
            Text(
                "Guardá tus datos bancarios para poder cobrar los premios de los torneos.",
                color = FenreNorColors.textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // hasBankData is read directly from the view model rather than collected like the
                // fields above, so this row only changes when something else triggers
                // recomposition.
                if (dashboard.hasBankData) {
                    Icon(
                        Icons.Filled.CheckCircle,
                        null,
                        tint = FenreNorColors.success,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "Datos bancarios configurados",
                        color = FenreNorColors.success,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                } else {
                    StatusChip(
                        text = "Faltan datos bancarios",
                        color = FenreNorColors.caution,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            ArenaCard(elevated = false, cornerRadius = 18.dp) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Icon(
                        Icons.Filled.AccountBalance,
                        null,
                        tint = FenreNorColors.purpleAccent,
                        modifier = Modifier.size(26.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    // The arguments to onBankFieldChange are positional in the order alias, CBU,
                    // name, holder, CUIT, which differs from the on-screen order, so each lambda
                    // must put its new value in the matching slot.
                    AuthTextField(
                        bankAlias,
                        { dashboard.onBankFieldChange(it, bankCbu, bankName, bankHolder, bankCuit) },
                        "Alias (ej. arena.kill)",
                        imeAction = ImeAction.Next,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Non-digits are stripped before the value reaches the view model, and the
                    // result is cut to 22 characters. For example, typing "0123-45" stores
                    // "012345", and pasting 25 digits keeps only the first 22.
                    AuthTextField(
                        bankCbu,
                        { dashboard.onBankFieldChange(bankAlias, it.filter { c -> c.isDigit() }.take(22), bankName, bankHolder, bankCuit) },
                        "CBU",
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                        isError = cbuError,
                        errorText = "El CBU debe tener 22 dígitos".takeIf { cbuError },
                    )
                    Spacer(Modifier.height(12.dp))
                    // Same digit filtering as the CBU field, capped at 11 characters. For example,
                    // "20-12345678-9" becomes "20123456789".
                    AuthTextField(
                        bankCuit,
                        { dashboard.onBankFieldChange(bankAlias, bankCbu, bankName, bankHolder, it.filter { c -> c.isDigit() }.take(11)) },
                        "CUIT / CUIL (obligatorio)",
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Next,
                        isError = cuitError,
                        errorText = "CUIT/CUIL inválido: debe tener 11 dígitos".takeIf { cuitError },
                    )
                    Spacer(Modifier.height(12.dp))
                    AuthTextField(
                        bankHolder,
                        { dashboard.onBankFieldChange(bankAlias, bankCbu, bankName, it, bankCuit) },
                        "Titular de la cuenta",
                        imeAction = ImeAction.Next,
                    )
                    Spacer(Modifier.height(12.dp))
                    AuthTextField(
                        bankName,
                        { dashboard.onBankFieldChange(bankAlias, bankCbu, it, bankHolder, bankCuit) },
                        "Banco (opcional)",
                        imeAction = ImeAction.Done,
                    )
                    Spacer(Modifier.height(16.dp))

                    // Alias and holder only need to be non-blank. CBU only has to avoid being
                    // flagged, so a blank CBU still allows saving, while CUIT must pass
                    // isValidCuit directly. Bank name is not checked, and the Loading state
                    // disables the button to prevent repeated submits.
                    val canSave = bankAlias.isNotBlank() && !cbuError &&
                        bankHolder.isNotBlank() && AuthValidators.isValidCuit(bankCuit) &&
                        bankState !is SaveUiState.Loading

                    // The same Loading check feeds both the spinner and canSave, so the button
                    // shows progress and ignores taps for the whole request.
                    GradientAuthButton(
                        text = "Guardar datos bancarios",
                        onClick = { dashboard.saveBankData() },
                        loading = bankState is SaveUiState.Loading,
                        enabled = canSave,
                    )

                    // Binding bankState to s lets the Error branch smart-cast and read its
                    // message. Any other state renders nothing below the button.
                    when (val s = bankState) {
                        is SaveUiState.Success -> {
                            Spacer(Modifier.height(10.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(
                                    Icons.Filled.CheckCircle,
                                    null,
                                    tint = FenreNorColors.success,
                                    modifier = Modifier.size(16.dp),
                                )
                                Spacer(Modifier.width(6.dp))
                                Text(
                                    "Datos guardados correctamente",
                                    color = FenreNorColors.success,
                                    style = MaterialTheme.typography.labelLarge,
                                )
                            }
                        }
                        is SaveUiState.Error -> {
                            Spacer(Modifier.height(10.dp))
                            Text(s.message, color = FenreNorColors.danger, style = MaterialTheme.typography.bodySmall)
                        }
                        else -> {}
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            Text(
                "Estos datos se usan exclusivamente para transferirte los premios ganados. Nunca se comparten con otros jugadores.",
                color = FenreNorColors.textSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
            // Kept as the last child of the scrolling column, after the privacy note, so it ends
            // the scrollable content.
            BottomBarScrollSpacer()
        }
    }
}
