/*
 * Renders a fixed-width, selectable hero card and a small label-over-value chip, both styled with
 * the shared design tokens. HeroCard keeps no selection state of its own: the caller passes
 * `selected` and reacts through `onClick`. When `selected` flips, the card animates its fill and
 * stroke. It tints the avatar ring and subject caption with the hero's subject color and shows
 * exactly one status tag.
 */
package com.ixtetor.app

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixtetor.design.KrColor
import com.ixtetor.design.KrRadius
import com.ixtetor.design.KrSpace
import com.ixtetor.design.KrType

@Composable
fun HeroCard(hero: Hero, selected: Boolean, onClick: ()->Unit) {
    val subColor = subjectColor(hero.mainSubject)
    // Fill and stroke both use 220 ms tweens, so they fade together whenever `selected` changes.
    // The label strings only name the animations for tooling.
    val bg by animateColorAsState(if (selected) KrColor.Ink.i750 else KrColor.Ink.i850, tween(220), label = "heroCardBg")
    val border by animateColorAsState(if (selected) KrColor.Gold.g500 else KrColor.Semantic.strokeHairline, tween(220), label = "heroCardStroke")
    // Modifier order matters here. `clip` precedes `background` so the fill gets rounded corners,
    // and `clickable` precedes `padding` so taps on the padding also reach `onClick`.
    Column(Modifier.width(158.dp).clip(RoundedCornerShape(KrRadius.lg)).background(bg)
        .border(1.dp, border, RoundedCornerShape(KrRadius.lg)).clickable { onClick() }.padding(KrSpace.md),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        // The avatar ring uses the subject color at half opacity, so it reads softer than the
        // full-strength subject caption below it.
        CharAvatar(hero.avatar, 72.dp, borderColor = subColor.copy(alpha=.5f))
        Spacer(Modifier.height(KrSpace.sm))
        Text(hero.name, color = KrColor.Mist.m200, style = KrType.body.copy(fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.height(2.dp))
        Text("主修 ${subjectLabel(hero.mainSubject)}", color = subColor, style = KrType.caption)
        Spacer(Modifier.height(4.dp))
        // Locked heroes get a warning tag built from `unlockLevel`, e.g. level 5 gives "Lv.5 …".
        // Otherwise extended heroes get the season tag, and the rest show their role, falling back
        // to a fixed label when the role is empty.
        if (!hero.unlocked) Tag("Lv.${hero.unlockLevel} 解锁", KrColor.Signal.warn) else if (hero.extended) Tag("赛季", KrColor.Mist.m400) else Tag(hero.role.ifEmpty { "先贤" }, KrColor.Mist.m400)
        Spacer(Modifier.height(KrSpace.xs))
        // The motto is capped at two centered lines with an ellipsis.
        Text(hero.motto, color = KrColor.Mist.m500, style = KrType.caption, maxLines=2, overflow=TextOverflow.Ellipsis, textAlign=TextAlign.Center)
    }
}
@Composable
private fun MiniFact(label: String, v: String) {
    // The chip is a 4%-opacity white fill, clipped and outlined with the same small radius.
    Column(Modifier.clip(RoundedCornerShape(KrRadius.sm)).background(Color.White.copy(alpha=.04f))
        .border(1.dp, KrColor.Semantic.strokeHairline, RoundedCornerShape(KrRadius.sm)).padding(horizontal = 10.dp, vertical = 5.dp)) {
        Text(label, color = KrColor.Mist.m600, style = KrType.caption); Text(v, color = KrColor.Mist.m200, style = KrType.small.copy(fontWeight=FontWeight.SemiBold))
    }
}
