/*
 * Defines a fixed tower skill tree and applies it. Each weapon family gets a foundation node with
 * two mutually exclusive branch nodes, while structure and stealth nodes are shared by all
 * families. valid and payload check a skill list, which must be sorted, free of duplicates and at
 * most MAX_NODES long. cost and investment price nodes from the family's catalog price. apply
 * folds the chosen nodes' bonuses into a TowerStats, and hiddenFromSiege and incoming read the
 * skill list during combat.
 */
package org.solteren.sim

object TowerSkills {
    const val MAX_NODES = 6
    val nodes: Map<String, SkillNode> = buildList {
        // Adds a foundation node and two branch nodes. Each branch is tagged with the family, made
        // a child of the foundation and set to exclude its sibling, so only one branch can be
        // taken.
        fun weapon(family:String, root:String, name:String, text:String, left:SkillNode, right:SkillNode,
                   damage:Int=0, interval:Int=0, hp:Int=0, splash:Int=0, jump:Int=0, range:Int=0) {
            add(SkillNode(root,"weapon",name,text,2,20,50,family=family,damage=damage,interval=interval,
                hp=hp,range=range,splash=splash,jump=jump))
            add(left.copy(tier=4,xp=120,percent=70,parents=listOf(root),excludes=right.id,family=family))
            add(right.copy(tier=4,xp=120,percent=70,parents=listOf(root),excludes=left.id,family=family))
        }
        // Branch nodes are built without family, parents or excludes, which weapon fills in
        // through copy. The first two unnamed numbers are the damage and interval percents.
        fun leaf(id:String,name:String,text:String,damage:Int=0,interval:Int=0,hp:Int=0,range:Int=0,
                 splash:Int=0,slow:Int=0,duration:Int=0,armor:Int=0,pierce:Int=0,chain:Int=0)=
            SkillNode(id,"weapon",name,text,4,120,70,damage=damage,interval=interval,hp=hp,range=range,
                splash=splash,slow=slow,duration=duration,armor=armor,pierce=pierce,chain=chain)
        weapon("watch","watch_calibration","Calibration","+8% damage",
            leaf("watch_hardpoint","Hardpoint","+8% damage · +20% armor bypass",
                damage=8,armor=20),
            leaf("watch_overwatch","Overwatch","+0.5 range · 10% shorter firing interval · −10% damage",
                -10,-10,range=512),
            damage=8)
        weapon("mortar","mortar_fuses","Matched Fuses","+10% blast radius",
            leaf("mortar_payload","Dense Payload","+20% damage · −15% blast radius",
                20,splash=-15),
            leaf("mortar_rain","Rain Fire","15% shorter firing interval · −10% damage",-10,-15),
            splash=10)
        // Relay nodes carry no stat fields; apply gives them their effects by checking their IDs.
        weapon("relay","relay_tuning","Link Tuning","+5% slow, or +0.25 chain reach for Arc",
            leaf("relay_carrier","Long Carrier","+1s slow, or +1 Arc target"),
            leaf("relay_packets","Fast Packets","15% shorter firing interval · −10% damage",-10,-15))
        weapon("lance","lance_alignment","Alignment","+8% damage",
            leaf("lance_thread","Threading","+1 piercing target · +8% damage",8,pierce=1),
            leaf("lance_horizon","Far Sight","+0.5 range · +15% damage · 10% longer firing interval",
                15,10,range=512),
            damage=8)
        weapon("pulse","pulse_focus","Field Focus","+10% pulse radius",
            leaf("pulse_hold","Holding Field","+5% slow · +0.5s duration",
                slow=5,duration=15),
            leaf("pulse_rhythm","Rapid Field","15% shorter firing interval · −10% damage",-10,-15),
            splash=10)
        weapon("coil","coil_wiring","Live Wire","+0.25 chain reach",
            leaf("coil_mesh","Mesh","+1 chain target · −10% damage",-10,chain=1),
            leaf("coil_charge","Stored Charge","+20% damage · 10% longer firing interval",20,10),
            jump=256)
        weapon("shredder","shredder_feed","Smooth Feed","+0.25 range · 5% shorter firing interval (rounded)",
            leaf("shredder_teeth","Hardened Teeth","+15% armor bypass · +10% damage · 10% longer firing interval",
                10,10,armor=15),
            leaf("shredder_traverse","Wide Traverse","+0.375 range · −10% damage",-10,range=384),
            interval=-5,range=256)
        weapon("citadel","citadel_frame","Load Frame","+10% max HP",
            leaf("citadel_bulkhead","Inner Citadel","+20% max HP · −10% damage",-10,hp=20),
            leaf("citadel_signal","Signal Reach","+0.5 range · +10% damage · 10% longer firing interval",
                10,10,range=512),
            hp=10)
        // Shared nodes keep a null family, so every family can take them. Shock Liner's siege
        // reduction is applied in incoming, not through a stat field.
        addAll(listOf(
            SkillNode("structure_mount","structure","Braced Mount","+10% max HP",2,20,40,hp=10),
            SkillNode("structure_shell","structure","Heavy Shell","+25% max HP · 10% longer firing interval",
                4,120,60,parents=listOf("structure_mount"),excludes="structure_liner",hp=25,interval=10),
            SkillNode("structure_liner","structure","Shock Liner","10% less siege damage · −5% max HP",
                4,120,60,parents=listOf("structure_mount"),excludes="structure_shell",hp=-5),
            SkillNode("stealth_veil","stealth","Veil","Hidden from siege while firing. −15% damage · 20% longer firing interval. Repairs, recovery and downtime expose it.",
                3,60,70,damage=-15,interval=20),
            SkillNode("stealth_servos","stealth","Quiet Servos","Veil's interval penalty falls to 10%. Repairs still expose it. Also needs Weapon foundation.",
                5,200,100,parents=listOf("stealth_veil"),excludes="stealth_workshop",interval=-10),
            SkillNode("stealth_workshop","stealth","Shrouded Workshop","Hidden during repairs and downtime. Recovery stays exposed. −10% max HP. Also needs Braced Mount.",
                5,200,100,parents=listOf("stealth_veil","structure_mount"),excludes="stealth_servos",hp=-10)))
    }.associateBy { it.id }

    fun available(family:String)=nodes.values.filter{it.family==null||it.family==family}
    /**
     * The foundation is the family's only node without parents; first throws if the family has no
     * nodes.
     */
    fun foundation(family:String)=nodes.values.first{it.family==family&&it.parents.isEmpty()}.id
    /**
     * Quiet Servos also needs the current family's foundation, which its fixed parents list cannot
     * name.
     */
    fun parents(n:SkillNode,family:String)=n.parents+
        if(n.id=="stealth_servos") listOf(foundation(family)) else emptyList()
    fun cost(n:SkillNode,family:String)=Catalog.ceilPercent(Catalog.towers.getValue(family).price,n.percent)
    fun investment(t:TowerState)=t.skills.sumOf{cost(nodes.getValue(it),t.family)}
    fun valid(t:TowerState):Boolean {
        // Comparing with distinct().sorted() rejects duplicates and any order other than
        // ascending, so only the canonical list passes.
        if(t.skills.size>MAX_NODES||t.skills!=t.skills.distinct().sorted()) return false
        for(id in t.skills){
            val n=nodes[id]?:return false
            // A node fails if it belongs to another family, needs a higher tower tier, lacks a
            // prerequisite, or has its exclusive sibling present.
            if((n.family!=null&&n.family!=t.family)||t.tier<n.tier||
               parents(n,t.family).any{it !in t.skills}||n.excludes in t.skills) return false
        }
        return true
    }
    /**
     * This is a lighter check than valid: it covers the family, list length, order and each node's
     * family, but not tier, parents or exclusions.
     */
    fun payload(family:String,skills:List<String>):Boolean {
        if(family !in Catalog.towers||skills.size>MAX_NODES||skills!=skills.distinct().sorted())
            return false
        return skills.all{val n=nodes[it];n!=null&&(n.family==null||n.family==family)}
    }
    /**
     * Requires Veil and a tower that is placed, not wrecked and out of recovery. Shrouded Workshop
     * lifts only the repair and downtime conditions.
     */
    fun hiddenFromSiege(t:TowerState) =
        "stealth_veil" in t.skills&&t.cell!=null&&t.recoveryRemaining==0&&!t.wreck&&
        ("stealth_workshop" in t.skills||(t.repair==null&&t.downtime==0))
    /**
     * Shock Liner cuts damage by 10%, rounded down and never below 1: 15 becomes 13, and 1 stays
     * 1.
     */
    fun incoming(t:TowerState,damage:Int) =
        if("structure_liner" in t.skills) (damage.toLong()*90/100).coerceAtLeast(1).toInt()
        else damage
    /**
     * The bonus is a summed percent. The Long product avoids overflow, and adding 99 turns
     * truncation into a ceiling. Interval 30 with −15 gives 2550/100=25 rounded down, or
     * 2649/100=26 rounded up. The result is floored at 1.
     */
    private fun applyPercent(value:Int,bonus:Int,roundUp:Boolean=false) =
        ((value.toLong()*(100+bonus)+(if(roundUp)99 else 0))/100).coerceAtLeast(1).toInt()

    fun apply(t:TowerState,base:TowerStats):TowerStats {
        // Returning early keeps zero stats at zero, since applyPercent would lift them to 1.
        if(t.skills.isEmpty()) return base
        val nodes=t.skills.map{TowerSkills.nodes.getValue(it)}
        val tuned="relay_tuning" in t.skills
        val carrier="relay_carrier" in t.skills
        // Percents from all nodes are added before being applied, so Calibration plus Hardpoint
        // gives +16%, not 1.08×1.08.
        val damage=applyPercent(base.damage,nodes.sumOf{it.damage})
        // Only the interval rounds up; the other percent stats round down.
        val interval=applyPercent(base.interval,nodes.sumOf{it.interval},true)
        // Range and chain reach add flat node values, and splash stays 0 when the base has none.
        // Relay Tuning adds 5 slow only to towers that already slow, and 256 chain reach only to
        // arc towers. Long Carrier likewise adds 30 slow ticks or one chain target. Slow caps at
        // 65, armor bypass at 100, and pierce and chain count at 5.
        return base.copy(maxHp=applyPercent(base.maxHp,nodes.sumOf{it.hp}),
            damage=damage,interval=interval,range=base.range+nodes.sumOf{it.range},
            splash=if(base.splash==0) 0 else applyPercent(base.splash,nodes.sumOf{it.splash}),
            slow=(base.slow+nodes.sumOf{it.slow}+if(tuned&&base.slow>0)5 else 0).coerceAtMost(65),
            slowTicks=base.slowTicks+nodes.sumOf{it.duration}+if(carrier&&base.slow>0)30 else 0,
            ignoreArmor=(base.ignoreArmor+nodes.sumOf{it.armor}).coerceAtMost(100),
            pierce=(base.pierce+nodes.sumOf{it.pierce}).coerceAtMost(5),
            chainCount=(base.chainCount+nodes.sumOf{it.chain}+if(carrier&&base.arc) 1 else 0).coerceAtMost(5),
            chainRange=base.chainRange+nodes.sumOf{it.jump}+if(tuned&&base.arc) 256 else 0)
    }
}
