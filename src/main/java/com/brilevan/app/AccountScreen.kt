/*
 * Renders the account sign-in/registration form and a bare full-screen spinner, both inside the
 * shared dark theme. AccountScreen keeps the mode toggle, username and password in local
 * remembered state and passes them upward through onSubmit only when the button is pressed. The
 * caller owns the loading flag: it disables the inputs and the button, and swaps the button label
 * for a spinner. The only checks made here are minimum lengths.
 */
package com.brilevan.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun AccountScreen(
    loading: Boolean,
    onSubmit: (String, String, Boolean) -> Unit
) {
    // remember keeps these values across recompositions only, so they reset if the screen leaves
    // composition. register false means login mode and true means registration.
    var register by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The theme wraps the whole tree, so Text without an explicit color takes its colors from this
    // scheme.
    HuiJianAccountTheme {
    // The gradient runs top to bottom through three color stops. The 22dp padding keeps the card
    // off the screen edges.
    Box(
        Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                listOf(
                    Color(0xFF090D20),
                    Color(0xFF141936),
                    Color(0xFF080B18)
                )
            )
        ).padding(22.dp),
        contentAlignment = Alignment.Center
    ) {
        Card(
            colors = CardDefaults.cardColors(containerColor = Color(0xFF171C33)),
            shape = RoundedCornerShape(24.dp)
        ) {
            Column(
                Modifier.fillMaxWidth().padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("汇剪", fontWeight = FontWeight.Black, style = MaterialTheme.typography.headlineLarge)
                Text("AI VIDEO STUDIO · 账号与授权 · v1.8.0", color = Color(0xFF3DE1E6))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Both chips read and write the single register flag, so exactly one is
                    // selected at a time. Switching modes keeps whatever was typed.
                    FilterChip(selected = !register, onClick = { register = false }, label = { Text("登录") })
                    FilterChip(selected = register, onClick = { register = true }, label = { Text("注册") })
                }
                // Each edit is trimmed, so leading and trailing spaces cannot be entered. For
                // example, " bob " is stored as "bob", and the 4-character check on the button
                // counts only the trimmed text.
                OutlinedTextField(
                    value = username,
                    onValueChange = { username = it.trim() },
                    label = { Text("用户名") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    singleLine = true
                )
                // The password is not trimmed, so spaces count toward the 8-character minimum.
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    label = { Text("密码，至少8位") },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading,
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true
                )
                // Enabled only when idle, with at least 4 username and 8 password characters. For
                // example, "abcd" with an 8-character password enables it, while "abc" does not.
                // The caller gets the register flag to choose between login and registration.
                Button(
                    onClick = { onSubmit(username, password, register) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !loading && username.length >= 4 && password.length >= 8
                ) {
                    // Because the button is disabled while loading, the spinner shown here never
                    // sits on a clickable button.
                    if (loading) {
                        CircularProgressIndicator(Modifier.height(22.dp), strokeWidth = 2.dp)
                    } else {
                        Text(if (register) "注册并开始免费体验" else "登录")
                    }
                }
                Text(
                    "新设备可免费导出3条成片；卡密19.9元/张，可增加50次。",
                    color = Color(0xFF9DA7C7)
                )
                // This 2dp spacer sits after another 14dp gap from spacedBy, so it adds 16dp of
                // bottom space in all.
                Spacer(Modifier.height(2.dp))
            }
        }
    }
    }
}

/**
 * Shows only a centered spinner, with no form and no gradient background.
 */
@Composable
fun AccountLoadingScreen() {
    HuiJianAccountTheme {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
    }
}

/**
 * The app's dark theme, applied separately by both account screens, the main screen and the
 * update dialog.
 */
@Composable
internal fun HuiJianAccountTheme(content: @Composable () -> Unit) {
    // primary colors filled components such as Button. The surface value equals the card's
    // explicit containerColor.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFF8B5CF6),
            onPrimary = Color.White,
            secondary = Color(0xFF3DE1E6),
            background = Color(0xFF080B18),
            onBackground = Color(0xFFF7FAFF),
            surface = Color(0xFF171C33),
            onSurface = Color(0xFFF5F7FF),
            onSurfaceVariant = Color(0xFFD7DDF2)
        ),
        content = content
    )
}
