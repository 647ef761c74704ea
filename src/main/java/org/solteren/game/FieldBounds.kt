package org.solteren.game

import kotlin.math.floor

import org.solteren.sim.Cell

data class FieldBounds(
    val left:Float,val top:Float,val width:Float,val height:Float,
){
    // Maps a screen point onto the 12 x 20 field grid, or null when outside the field.
    fun cell(x:Float,y:Float):Cell?{
        // A zero or negative size yields null, which also avoids dividing by zero. The right and
        // bottom edges are exclusive, so columns stay 0..11 and rows 0..19.
        if(width<=0f||height<=0f||x<left||y<top||x>=left+width||y>=top+height)return null
        // Example: with width 600, x = left + 599 maps to floor(599 * 12 / 600) = column 11.
        return Cell(floor((x-left)*12f/width).toInt(),floor((y-top)*20f/height).toInt())
    }
}
