public class Actor extends Entity {

   int state;   //current AI state
   private static int frameCounter;

//========================================================================

public final void update2() {

   //flag 0x10000 not set: nothing to do
   if ((flags & 0x10000) == 0)
      return;
   // Bounds are filled on first use, so the collision and containment tests below always have a
   // box to work with.
   if (bounds == null)
      getBounds();
   short p6 = params[5];

   switch (state) {
      case 0:
         // Only one actor holds Game.mount at a time, so any previous holder is reset to action 0
         // before this one takes over.
         if (collidesWithPlayer()) {
            if (Game.mount != null) {
               Game.mount.updateAction(0);
               Game.mount = null;
               Game.cameraMode = 2;
            }
            Game.mount = this;
            state = 101;
            if (p6 != 2)
               onMessage(this, 19, 0, 0, 0);
         }
         break;
      case 101:
         // With param 6 equal to 4, the actor keeps the camera even after the player leaves it.
         if ((p6 != 4) && !collidesWithPlayer()) {
           //collision lost
           if (Game.mount == this) {
               Game.mount = null;
               Game.cameraMode = 2;
               onMessage(this, 20, 0, 0, 0);
            }
            updateAction(0);
            break;
         }
         switch (p6) {
            case 2:
               if ((flags & 0x20000000) == 0) {
                 // Centre of the box, with positions shifted down by 8 bits: bounds 0x1000 and
                 // 0x3000 give 32, minus 64 gives -32.
                 int entDestCol = ((bounds[0] + bounds[2]) / 2 >> 8) - 64;
                 int entDestRow = ((bounds[1] + bounds[3]) / 2 >> 8) - 60;
                  // Corners are tested 1 pixel inside the screen, so an edge that only touches the
                  // box does not count as inside.
                  if (!containsPointInBounds(Game.bounds[0] + 1, Game.bounds[1] + 1)
                        || !containsPointInBounds(Game.bounds[2] - 1, Game.bounds[3] - 1)) {
                    //screen not fully inside this actor's box: centre the camera on the actor
                     Game.cursorCol = entDestCol;
                     Game.targetY = entDestRow;
                     Game.cameraMode = 2;
                  } else {
                     //screen lies inside this actor's box: set param 9 to 15
                     params[9] = 15;
                     onMessage(this, 19, 0, 0, 0);
                  }
                  break;
               }
               Game.removeDead();
               Game.cursorCol += params[6];
               Game.targetY += params[7];
               break;
            case 3:
               short destID = params[8];
               Entity dest = Game.findEntity(destID);
               //target inactive or carrying flags 0x8020000: release the camera
               if ( (dest.flags & 0x10000) == 0 || (dest.flags & 0x8020000) != 0) {
                  Game.mount = null;
                  Game.cameraMode = 2;
                  updateAction(0);
                  onMessage(this, 20, 0, 0, 0);
                  deactivate(false);
                  break;
               }
              Entity focus = Game.focus;
               // Subtraction binds before the shift, so the difference is shifted as a whole.
               int diffx0 = dest.posX - focus.posX >> 8;
               int diffy0 = dest.posY - focus.posY >> 8;
               //target too far away: clamp the offset along its direction
               if (Math.abs(diffx0) > 120 || Math.abs(diffy0) > 96) {
                  int angle = Game.arcTangentAngle(diffx0, diffy0);
                 if (angle > 315 || angle < 45) {
                     // Clamping keeps the direction by scaling the other axis: an offset of (240,
                     // 60) becomes (120, 30).
                     diffy0 = 120 * diffy0 / diffx0;
                     diffx0 = 120;
                 } else if (angle > 225) {
                     diffx0 = diffx0 * -96 / diffy0;
                     diffy0 = -96;
                 } else if (angle > 135) {
                     diffy0 = diffy0 * -120 / diffx0;
                     diffx0 = -120;
                  } else {
                     diffx0 = diffx0 * 96 / diffy0;
                     diffy0 = 96;
                 }
              }
              // The camera aims halfway between the focus and the clamped target.
              int midX = (focus.posX >> 8) + (diffx0 >> 1);
              int midY = (focus.posY >> 8) + (diffy0 >> 1);
              Game.cursorCol = midX - 64 + params[6];
              Game.targetY = midY - 60 + params[7];
              Game.cameraMode = 2;
              break;
            default:
               Game.removeDead();
               Game.cursorCol += params[6];
               Game.targetY += params[7];
              break;
        }
      break;
   }

}

//========================================================================

}
