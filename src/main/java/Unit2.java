public class Unit2  {
  String name;
  boolean active = true;
  int attack, range, hp, armorLevel, armorBonus; 
  int cooldown = 100;
  int delay = 0;
  int level;

  int[] partHp;

  public Unit2(String aName, int anAttack, int aRange, int aHp, int aLevel) {
    name = aName;
    attack = anAttack;
    range = aRange;
    hp = aHp;
    level = aLevel;
    armorLevel = 0;
    armorBonus = 0;
    // The first entry holds the whole unit's hp; four parts get half, truncated, so hp 15 gives
    // 15,7,7,7,7.
    partHp = new int[]{aHp, aHp / 2, aHp / 2, aHp / 2, aHp / 2};
  }

  public void upgrade() {
    // range and attack grow by 20%
    range = range * 12 / 10;
    attack = attack * 12 / 10;
    // Level 1 with armorLevel 0 scales hp by 128%: 50 becomes 64.
    hp = hp  *(100+(level+4) * 4 -armorLevel*4+level*8)/ 100;
    for (int i = 0; i < 5; i++)
      partHp[i] = partHp[i] *
          (100 + (level + 4-armorBonus+2*level)  * 4) / 100;    
  }

  /**
   * Both counters drop by one per tick and stop at zero.
   */
  public void tick() {
    if (delay > 0) delay--;
    if (cooldown > 0) cooldown--;
  }
}
