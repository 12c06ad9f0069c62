public class Actor extends Entity
{
	int heading = -1;
	int state;
	int nextAction = -1;
	int speed;

	Actor parent;
	private static int frameCounter;

	int count;
	int health;
	int index2 = -1;
	int targetX;
	int targetY;
	int animFrame = -1;
	byte[] animData;

	static short[][] colorTable;
	static short[][] frameTable;
	static short[][] animTable;

	private static boolean paused;

  public void onMessage(Entity msgSender, int msgType, int argX, int argY, int code)
  {
    if (msgType == 18) {
      switch (type) {
      case 3: 
        if ((code != 148) && (code != 155))
        {
          if (code == 126)
          {
            parent.posX = posX;
            parent.posY = posY;
            parent.height = height + 6016;
            parent.dispatchMessage(this, 1, 0, 0, 0);
            parent.refreshBounds();
            return;
          }
          if (code == 4)
          {
            spawnEffect(this, offsetX(1792), offsetY(1792), heading);
            return;
          }
        }
        else
        {
          // Adds a quarter turn and wraps, e.g. 270 -> 0. From the initial -1 this gives 89.
          heading += 90;
          heading %= 360;
          attachTo((Entity)parent);
          return;
        }
        break;
      case 8: 
        if ((params[8] == 14) && (code == 532))
        {
          // The spawned actor starts 3840 above this one. The parent links are set both ways, so
          // parent must be non-null.
          Actor spawned = Game.spawnActor(20, 11, posX, posY - 3840);
          spawned.flags |= 0x10;
          faceTile(parent.posX, parent.posY);
          spawned.faceTile(parent.posX, parent.posY - 2560);
          spawned.parent = this;
          parent.parent = spawned;
          spawned.animFrame = 62;
          spawned.updateAction(1);
          return;
        }
        break;
      case 22: 
        // params[4] - 4 is passed to the entity named by params[5]. The result of findEntity is
        // used without a null check.
        if (code == 113)
        {
          ((Actor)Game.findEntity(params[5])).dispatchMessage(this, 9, 0, 0, params[4] - 4);return;
        }
        break;
      case 26: 
        if (code == 153)
        {
          // >> 8 drops the low 8 bits, e.g. posX 2560 gives 10.
          Game.postEvent(1, index, 11, 26, 0, posX >> 8, posY >> 8);
          return;
        }
        break;
      case 28: 
        if ((code == 1) && (params[5] == 0))
        {
          setAnimation(5);
          // Parses as (posY - height) >> 8.
          Game.postEvent(1, index, 11, 0, 0, posX >> 8, posY - height >> 8);
          return;
        }
        break;
      case 61: 
        if (code == 1)
        {
          Actor linked = (Actor)Game.findEntity(params[4]);
          if (linked.type == 28)
          {
            health += 1;
            // animId 46 wraps back to 39; every other id steps up by one.
            if (linked.animId == 46) {
              linked.setAnimation(39);
            } else {
              linked.setAnimation(linked.animId + 1);
            }
            if (health >= 6) {
              linked.updateAction(-2);
            }
          }
        }
        break;
      }
    } else if (msgType == 10) {
      switch (type) {
      case 3: 
      case 4: 
      case 8: 
      case 60: 
        if ((type == 3) && ((code == 104) || (code == 216)))
        {
          count = 0;
          if ((parent != null) && (parent.type != 12)) {
            // Subtract from the parent before height is zeroed on line 123, or the parent would
            // lose nothing. A parent of type 12 is left unchanged.
            parent.height -= height;
          }
          posY -= height;
          height = 0;
          refreshBounds();
        }
        if ((type == 8) && (params[13] == -1)) {
          if ((params[8] != 0) && (params[8] != 10) && (params[8] != 11) && (params[8] != 12) && (params[8] != 14) && (code != 7)) {
            heading = 90;
          } else if (code == 2) {
            int[] corners = computeCorners();
            // corners[0] and corners[2] bound the x range, and corners[1] and corners[3] bound the
            // y range.
            setTarget(Game.randomRange(corners[0], corners[2]), Game.randomRange(corners[1], corners[3]), 0);
            faceTile(targetX, targetY);
          }
        }
        // Which params entry holds the target id depends on the type: params[4] for types 3 and 4,
        // params[5] for 60, and params[13] for 8. Line 773 uses the same mapping.
        int slot = (type == 3) || (type == 4) ? 4 : type == 60 ? 5 : 13;
        if (params[slot] != -1)
        {
          if ((type != 3) || ((code != 147) && (code != 148) && (code != 155) && (code != 4))) {
            faceTile(targetX, targetY);
          }
          if (code == 212)
          {
            reverseHeading();
          }
          if (((type != 60) && (code == 0)) || ((type == 60) && (code == 2)))
          {
            // A target at or above 1 is kept until this actor comes within range of it. Only then
            // do the checks below run and the chain advance through params[3].
            if (targetId > 0)
            {
              Entity current = Game.findEntity(targetId);
              int range = 1536;
              if (type == 60)
              {
                // Type 60 uses a wider reach of 2560, or 5120 when speed exceeds pathValue(3).
                // Other types use 1536.
                range = 2560;
                if (speed > pathValue(3)) {
                  range = 5120;
                }
              }
              if (!containsPointInBounds(current.posX, current.posY, range)) {
                return;
              }
              if (current.params[5] != -1)
              {
                Entity linked = Game.findEntity(current.params[5]);
                if ((linked.type == 12) && (linked.height == 0)){
                  if (linked.params[5] == 2)
                  {
                    posX = linked.posX;
                    posY = (linked.posY + 1);
                    // In this branch params[5] is 2, so height is 2 << 3 << 8 = 4096. The parent
                    // is dereferenced next and must be non-null.
                    height = (linked.params[5] << 3 << 8);
                    parent.height += height;
                    refreshBounds();
                    count = linked.index;
                    nextAction = 128;
                  }
                  else
                  {
                    nextAction = 103;
                  }
                } else if (((linked.type != 27) || ((linked.flags & 0x20000) == 0))
                    && ((linked.type != 28) || ((linked.flags & 0x20000) == 0)) && (linked.type != 99)) {
                  if (linked.type == 51) {
                    if (!containsPointInBounds(linked.posX, linked.posY, 1536))
                    {
                      nextAction = 0;
                      return;
                    }
                    parent = ((Actor)linked);
                    nextAction = 126;
                  } else if (linked.type == 61) {
                    // Attachment is allowed only while health is below 6, the same count that
                    // triggers updateAction(-2) on line 104.
                    if (((Actor)linked).health < 6)
                    {
                      // Integer division rounds the heading toward zero to a multiple of 90, e.g.
                      // 135 -> 90 and -1 -> 0.
                      heading = (heading / 90 * 90);
                      attachTo(linked);
                      parent = ((Actor)linked);
                      nextAction = 147;
                      return;
                    }
                  } else if (linked.type == 1) {
                    if (!containsPointInBounds(linked.posX, linked.posY, 12800))
                    {
                      nextAction = 0;
                      return;
                    }
                  } else {
                    nextAction = 0;
                    return;
                  }
                }
              }
              if (current.params[4] == 103)
              {
                // A parent of type 51 survives either switch; any other parent is dropped.
                if ((parent != null) && (parent.type != 51)) {
                  parent = null;
                }
                nextAction = 103;
              }
              else if (current.params[4] == 201)
              {
                if ((parent != null) && (parent.type != 51)) {
                  parent = null;
                }
                nextAction = 215;
              }
            }
            // When no target was set, the first target comes from params[slot]. Line 237 then sets
            // the same position again.
            if (targetId == 0)
            {
              targetId = params[slot];
              Entity target = Game.findEntity(targetId);
              setTarget(target.posX, target.posY, target.height);
              faceTile(targetX, targetY);
            }
            else if ((targetId > 0))
            {
              Entity current = Game.findEntity(targetId);
              targetId = current.params[3];
            }
            if (targetId > 0)
            {
              Entity next = Game.findEntity(targetId);
              setTarget(next.posX, next.posY, next.height);
            }
          }
        }
        break;
      case 9: 
        if (code == 102)
        {
          if ((parent.flags & 0x10000) != 0)
          {
            parent.updateAction(106);
            refreshBounds();
          }
          else
          {
            Game.setPlayerState(Game.player, false, 0);
            parent = null;
            nextAction = 0;
          }
        }
        break;
      case 11: 
        if (code == 552) {
          // This is 8 - params[4], e.g. params[4] = 2 selects animation 6.
          setAnimation(7 - params[4] + 1);
        } else if (code == 551) {
          setAnimation(4 - params[4] + 1);
          Game.signal(2);
        } else if ((code == 6) && (((Actor)Game.player).parent == this)) {
          Game.player.dispatchMessage(this, 5, 0, 0, 0);
        }
        break;
      case 35: 
        if (code == 102)
        {
          sprite = Game.sprites[11];
          // Clears only bit 0x2.
          flags &= 0xFFFFFFFD;
          Game.signal(2);
        }
        else if ((code == 0) || (code == 106))
        {
          sprite = Game.sprites[5];
        }
        break;
      case 12: 
        if (code == 102) {
          sprite = Game.sprites[11];
        } else if (code == 0) {
          sprite = Game.sprites[6];
        }
        break;
      case 13: 
        if (code == 101)
        {
          if (count != 0) {
            return;
          }
          int startY = posY;
          int left;
          int top;
          int spanX;
          int spanY;
          int bottom;
          // move down in 1024 steps until the probe reports contact
          do
          {
            posY += 1024;
            refreshBounds();
            left = bounds[0] >> 8;
            top = bounds[1] >> 8;
            // Subtraction binds tighter than the shift, so this is (bounds[2] - bounds[0]) >> 8.
            spanX = bounds[2] - bounds[0] >> 8;
            spanY = bounds[3] - bounds[1] >> 8;
            bottom = top + spanY;
          }
          while (probeHorizontalSide(this, left, bottom, spanX) == 0);
          // Snaps the bottom edge to one unit above an 8-aligned row. Precedence makes this
          // ((bottom / 8 << 3) - 1) << 8, so bottom 45 gives (40 - 1) << 8 = 9984, and posY moves
          // by 9984 - bounds[3].
          posY += ((bottom / 8 << 3) - 1 << 8) - bounds[3];
          // height records the whole distance dropped from startY, including the snap correction.
          height = (posY - startY);
          refreshBounds();
          count = 0;
          
          return;
        }
        if (code == 102)
        {
          // This is the only lookup in this message path that tolerates a missing entity.
          Actor linkedActor = (Actor)Game.findEntity(params[5]);
          if (linkedActor != null)
          {
            // The order matters here: height must use linkedActor's old posY before posY is
            // overwritten on the next line.
            linkedActor.height = (posY - linkedActor.posY);
            linkedActor.posY = posY;
            linkedActor.count = (count + targetId);
            linkedActor.refreshBounds();
          }
        }
        else if (code == 107)
        {
          sprite = Game.sprites[11];
        }
        else if ((code == -2) && (((Actor)Game.player).parent == this))
        {
          Game.player.heading = 90;
          Game.player.dispatchMessage(this, 5, 0, 0, 0);
          ((Actor)Game.player).parent = null;
        }
        break;
      case 20: 
        if (code == 1) {
          flags |= 2048;
        }
        break;
      case 22: 
        Entity activated;
        if (((params[4] == 0) || (params[4] == 7)) && (code == 109) && ((activated = Game.activateEntity(params[5])) != null)) {
          activated.dispatchMessage(this, 9, posX, posY, 0);
        }
        break;
      case 26: 
        if (code == 152)
        {
          heading = params[8];
          Game.postEvent(1, index, 11, 26, 0, posX >> 8, posY >> 8);
          return;
        }
        if (code == 153)
        {
          heading = params[8];
          reverseHeading();
          return;
        }
        if (code == 0) {
          count = Game.randomRange(5000, 15000);
        }
       
        break;
      case 28: 
        if ((params[5] != 1) && (params[5] != 3)) {
          break;
        }
        if ((code == 351) || (code == 9)) {
          setAnimation(animId + 1);
        } else if (code == 11) {
          setAnimation(animId + 1);
        } else if ((code == 0) && (state == 11)) {
          setAnimation(params[3]);
        }
        break;
      case 48: 
        if (code == 6)
        {
          if (Game.player.frameData == this)
          {
            Game.player.frameData = null;
            Game.player.updateAction(0);
          }
          Actor child = createChild(parent, posX, posY, 262144);
          if ((flags & 0x800) != 0) {
            child.flags |= 2048;
          }
          height = 0;
        }
        else if ((code == 182) || (code == 183))
        {
          byte tile;
          // tile is a byte, so anything below 0 or at 16 and above sends updateAction(6).
          if (((tile = Game.tileAt(posX, posY)) < 0) || (tile >= 16)) {
            updateAction(6);
          }
          parent = null;
        }
        break;
      case 300: 
        if (code == 6) {
          sprite = Game.sprites[11];
        }
        break;
      case 50: 
        if ((code == 3) && (parent != null)) {
          parent.dispatchMessage(this, 6, 0, 0, 0);
        }
        break;
      case 57: 
        if (code == 6)
        {
          int childFlags = 131072;
          // A Player parent other than Game.player gets a child with no flags.
          if (((parent instanceof Player)) && (parent != Game.player)) {
            childFlags = 0;
          }
          Entity smoke = createChild(parent, posX, posY - height + 1600, childFlags);
          smoke.setAnimation(34);
          smoke.flags |= 2048;
        }
        break;
      case 62: 
        if ((code == 241) && (params[5] == 0))
        {
          Actor rayo = Game.spawnActor(57, 36, offsetX(1920), offsetY(1920) - 2560);
          rayo.heading = heading;
          rayo.updateFrame(6);
          rayo.flags |= 0x10;
          rayo.parent = parent;
          rayo.updateAction(1);
        }
        break;
      case 70: 
        if (code == 0)
        {
          if (params[10] == 3) {
            setAnimation(params[3]);
          } else {
            flags |= 8;
          }
        }
        else if (code == 281)
        {
          if (params[10] == 3) {
            setAnimation(params[3] + 1);
          } else if (params[10] != 4) {
            // Clears only bit 0x8.
            flags &= 0xFFFFFFF7;
          }
          if (params[10] == 0)
          {
            // Bit 0x1 records whether targetId was zero. The params[10] == 2 branch reads it back
            // to choose 180 or 0.
            if (targetId == 0) {
              flags &= 0xFFFFFFFE;
            } else {
              flags |= 1;
            }
          }
          else if (params[10] == 2)
          {
            if ((flags & 1) != 0) {
              targetId = 180;
            } else {
              targetId = 0;
            }
          }
          else
          {
            targetId = 270;
          }
        }
        break;
      case 79: 
        if (code == 202) {
          Game.postEvent(1, index, 30, animFrame == 85 ? 4 : 3, 0, posX >> 8, posY >> 8);
        }
        break;
      }
    } else if (msgType == 3) {
      // nextAction is reset before the per-type setup, so any setup below may set it again.
      nextAction = -1;
      switch (type)
      {
      case 3: 
        animFrame = 3;
        if (params[4] != -1) {
          animFrame = 5;
        }
        health = 40;
        break;
      case 4: 
        animFrame = 26;
        health = 60;
        break;
      case 9: 
        animFrame = 55;
        break;
      case 12: 
        animFrame = 68;
        break;
      case 13: 
        animFrame = 75;
        break;
      case 20: 
        animFrame = 61;
        break;
      case 21: 
        animFrame = 86;
        break;
      case 22: 
        if (params[4] == 0) {
          animFrame = 76;
          break;
        }
        if (params[4] == 7) {
          animFrame = 134;
          break;
        }
        if (params[4] == 3) {
          animFrame = 79;
          break;
        }
        if (params[4] == 2) {
          animFrame = 77;
        } else if (params[4] == 1) {
          animFrame = 78;
        } else if (params[4] >= 4) {
          animFrame = 80;
        }
        // flag 8 is set again after updateAction(112) when it was set before
        if ((flags & 8) != 0) {
          updateAction(112);
          flags |= 8;
          break;
        }
        updateAction(112);
        break;
      case 14: 
        animFrame = 81;
        break;
      case 17: 
        animFrame = 56;
        heading = 90;
        break;
      case 25: 
        animFrame = 120;
        flags |= 0x400;
        break;
      case 26: 
        animFrame = 53;
        index2 = 4;
        break;
      case 31: 
        animFrame = 82;
        if (params[3] >= 44) {
          animFrame = 83;
        }
        index2 = 12;
        break;
      case 18: 
        index2 = 10;
        break;
      case 35: 
        animFrame = 57;
        break;
      case 37: 
        animFrame = 91;
        // The upper bound is frameCount - 1; sprite must be non-null here.
        frameIndex = Game.randomRange(0, sprite.frameCount(animId) - 1);
        break;
      case 44: 
        animFrame = 87;
        if (params[5] == 1)
        {
          animFrame = 88;
        }
        else if (params[5] == 2)
        {
          animFrame = 89;
        }
        break;
      case 45: 
        animFrame = 90;
        frameIndex = Game.randomRange(0, sprite.frameCount(animId) - 1);
        break;
      case 46: 
        animFrame = 115;
        break;
      case 48: 
        if ((sprite != null) && (sprite.id == 33) && (params[3] == 6)) {
          animFrame = 94;
        } else {
          animFrame = 93;
        }
        break;
      case 50: 
        index2 = 5;
        animFrame = 95;
        break;
      case 55: 
        animFrame = 116;
        break;
      case 57: 
        animFrame = 64;
        break;
      case 66: 
        animFrame = 109;
        frameIndex = Game.randomRange(0, sprite.frameCount(animId) - 1);
        if (params[4] == 1)
        {
          animFrame = 110;
          updateAction(261);
        }
        flags |= 0x4000;
        break;
      case 62: 
        animFrame = 107;
        Actor linked = (Actor)Game.findEntity(params[4]);
        if (linked != null) {
          parent = linked;
        }
        break;
      case 61: 
        animFrame = 105;
        if (params[5] == 1) {
          animFrame = 106;
        }
        Entity linkedEntity = Game.findEntity(params[4]);
        if ((linkedEntity != null) && (linkedEntity.type == 60)) {
          posY += 8;
          height = 8;
        }
        break;
      case 60: 
        animFrame = 100;
        flags |= 0x400;
        flags |= 0x1000;
        // With code 0, the type-60 branch of the handler only turns toward the target, and only
        // when params[5] is not -1. The animFrame values below are chosen after that call.
        onMessage(this, 10, 0, 0, 0);
        if (params[8] == 1) {
          animFrame = 101;
        }
        // A missing track picks 102 or 103 and overrides the params[8] choice above.
        Entity track = (Actor)Game.findEntity(params[4]);
        if (track == null) {
          if (params[8] == 1) {
            animFrame = 103;
          } else {
            animFrame = 102;
          }
        } else if (track.params[5] == 1) {
          animFrame = 104;
        }
        break;
      case 63: 
        if ((flags & 0x1) != 0) {
          heading = 180;
        }
        break;
      case 76: 
        animFrame = 92;
        break;
      case 79: 
        if (params[3] == 0) {
          animFrame = 84;
        } else {
          animFrame = 85;
        }
        // The frame count is taken for params[3], not animId.
        frameIndex = Game.randomRange(0, sprite.frameCount(params[3]) - 1);
        break;
      case 302: 
        targetX = posX;
        targetY = posY;
        break;
      case 8: 
        heading = params[14];
        animFrame = 25;
        if ((params[8] != 2) && (params[8] != 3))
        {
          if (params[8] == 0)
          {
            animFrame = 18;
            updateAction(2);
          }
          else if (params[8] == 9)
          {
            animFrame = 24;
          }
        }
        else {
          animFrame = -1;
        }
        if (params[8] == 13)
        {
          animFrame = 26;
          health = 60;
        }
        else if (params[8] == 16)
        {
          animFrame = 112;
        }
        else if (params[8] == 14)
        {
          animFrame = 3;
          if (params[13] != -1) {
            animFrame = 5;
          }
          health = 40;
        }
        else if (params[8] == 15)
        {
          if (params[13] != -1) {
            animFrame = 6;
          } else {
            animFrame = 4;
          }
          health = 300;
        }
        // This check runs after the params[8] chain, so it replaces those frames. Only params[8]
        // == 18 below overrides it again.
        if ((params[12] == 27) && (params[8] != 20))
        {
          if (params[3] >= 6) {
            animFrame = 23;
          } else {
            animFrame = 22;
          }
          if (params[8] == 1) {
            animFrame = -1;
          }
        }
        if (params[8] == 18)
        {
          animFrame = 117;
          updateAction(12);
        }
        // index2 comes straight from params[9] for every variant.
        index2 = params[9];
        break;
      case 28: 
        animFrame = 69;
        index2 = params[6];
        if (index2 != -1)
        {
          animFrame = 71;
        }
        else if ((params[5] == 1) || (params[5] == 2) || (params[5] == 3))
        {
          animFrame = 70;
        }
        else if ((params[5] == 4) || (params[5] == 5) || (params[5] == 6))
        {
          animFrame = 72;
          if (params[5] == 5) {
            animFrame = 73;
          } else if (params[5] == 6) {
            animFrame = 74;
          }
          if ((flags & 0x1) != 0) {
            heading = 180;
          } else {
            heading = 0;
          }
          updateAction(1);
        }
        break;
      case 300: 
        animFrame = 98;
      }
      // The second switch runs after the first one has set animFrame. Its cases may return early.
      switch (type)
      {
      case 3: 
      case 8: 
      case 60: 
        int anchorSlot = type == 3 ? 4 : type == 60 ? 5 : 13;
        Entity anchor = Game.findEntity(params[anchorSlot]);
        if (anchor != null)
        {
          faceTile(anchor.posX, anchor.posY);
          return;
        }
        break;
      case 9: 
        if (params[3] == 1)
        {
          Actor child = Game.spawnActor(35, 5, posX, posY);
          child.posY += 12800;
          child.heading = 270;
          child.flags |= 0x2;
          child.animFrame = 58;
          // child.posY already includes the 12800 offset from line 785 when this difference is
          // taken.
          child.count = child.posY - (params[5] << 8);
          child.parent = this;
          parent = child;
          return;
        }
        updateAction(103);
        return;
      case 11: 
        flags |= 0x400;
        if (params != null) {
          // This is params[4] * 2048, e.g. 3 gives 6144.
          targetId = (params[4] << 3 << 8);
        }
        break;
      case 12: 
        targetId = (params[5] << 3 << 8);
        Entity mount = (Actor)Game.findEntity(params[4]);
        if (mount != null)
        {
          flags |= 0x20;
          mount.flags |= 0x20;
          // targetId was set on line 803 and must be assigned before this line.
          mount.height = height + targetId;
          mount.posY = posY + 8;
          return;
        }
        break;
      case 13: 
        heading = 90;
        // The params[7] values 5 and 6 replace this with 4 and 8.
        targetId = params[6] << 3 << 8;
        if (params[7] == 5)
        {
          targetId = 4;
          count = 0;
          updateAction(108);
          return;
        }
        if (params[7] == 6)
        {
          updateAction(112);
          targetId = 8;
          return;
        }
        if (params[7] == 4)
        {
          updateAction(102);
          return;
        }
        if (params[4] == -1)
        {
          if ((params[3] != 2) && (params[3] != 4))
          {
            if ((params[3] != 3) && (params[3] != 5))
            {
              flags |= 0x400;
              targetId = 4;
              updateAction(103);
              return;
            }
            updateAction(102);
            return;
          }
          updateAction(104);
          return;
        }
        break;
      case 26: 
        updateAction(0);
        return;
      case 35: 
        if (params == null)
        {
          flags &= ~0x10;
          return;
        }
        if (params[5] == 0)
        {
          heading = 90;
          // e.g. params[1] = 100 gives count 25600 and posY 12800.
          count = params[1] << 8;
          posY = count - 12800;
          return;
        }
        break;
      }
    }
  }
}
