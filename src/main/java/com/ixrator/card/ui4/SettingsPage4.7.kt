package com.ixrator.card.ui4

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SettingTextRow4(title:String,value:String,onClick:(()->Unit)?=null,desc:String?=null,modifier:Modifier=Modifier){
    Column(modifier.fillMaxWidth(), verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.Start){
        // Taps show no ripple because the indication is null, and rows without onClick get no
        // clickable modifier, so they ignore taps.
        Row(Modifier.fillMaxWidth().height(46.dp).let{ if(onClick!=null) it.clickable(remember{MutableInteractionSource()},null,onClick=onClick) else it }, horizontalArrangement=Arrangement.Start, verticalAlignment=Alignment.CenterVertically){
            Text(title,Modifier.weight(1f),fontSize=15.sp)
            Text(value,color=Ui4.muted,fontSize=13.sp)
            // The chevron is drawn only on rows that respond to taps.
            if(onClick!=null) Text("›",Modifier.padding(start=6.dp),color=Ui4.muted,fontSize=17.sp)
        }
        // The description sits below the fixed 46dp row, so long text wraps without changing the
        // row height.
        if(desc!=null) Text(desc,Modifier.padding(bottom=4.dp),color=Ui4.muted,fontSize=11.5.sp,lineHeight=17.sp)
    }
}


// Disabled chips are drawn without a click handler.
@Composable
private fun ChoiceChip4(text:String,selected:Boolean,enabled:Boolean=true,onClick:()->Unit) = Ui4Chip(text,Ui4.pendingBg,Ui4.muted,selected=selected,onClick=if(enabled) onClick else null)
