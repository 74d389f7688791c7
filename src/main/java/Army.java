public class Army  {
  String name;
  boolean active = true;
  int attack, range, population, powerRank, militaryRank; 
  int goodwill = 100;
  int treatyYears = 0;
  int nation;

  int[] troops;

  public Army(String aName, int anAttack, int aRange, int aPopulation, int aNation) {
    name = aName;
    attack = anAttack;
    range = aRange;
    population = aPopulation;
    nation = aNation;
    powerRank = 0;
    militaryRank = 0;
    // The first troop type starts with the whole population and the four others with half,
    // truncated, so population 15 gives 15,7,7,7,7.
    troops = new int[]{aPopulation, aPopulation / 2, aPopulation / 2, aPopulation / 2, aPopulation / 2};
  }

  public void upgrade() {
    // range and attack grow by 20%
    range = range * 12 / 10;
    attack = attack * 12 / 10;
    // Nation 1 with powerRank 0 scales population by 128%: 50 becomes 64.
    population = population  *(100+(nation+4) * 4 -powerRank*4+nation*8)/ 100;
    for (int i = 0; i < 5; i++)
      troops[i] = troops[i] *
          (100 + (nation + 4-militaryRank+2*nation)  * 4) / 100;    
  }

  /**
   * Both counters drop by one per tick and stop at zero.
   */
  public void tick() {
    if (treatyYears > 0) treatyYears--;
    if (goodwill > 0) goodwill--;
  }
}
