/*
 * Keeps each sect's workshop order policy (a mode, plus a recipe for repeat) for its alchemy and
 * refining sites, and builds the status views that players read. configure writes policy under an
 * optimistic revision check, while permits and canStart let NPC workers consult it before they
 * begin a batch. snapshot joins the stored policy, a paged recipe catalogue, live furnace state
 * and worker phase into one tag for a viewer. All policy lives in the root tag under Sects/<id>,
 * which load and save exchange with the owning SectSavedData, and writes mark that data dirty.
 */
package com.teldavo.cultivation.cultivation.sect;

import com.teldavo.cultivation.block.alchemy.AlchemyCoreBlockEntity;
import com.teldavo.cultivation.block.refining.RefiningCoreBlockEntity;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipe;
import com.teldavo.cultivation.cultivation.alchemy.AlchemyRecipes;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipe;
import com.teldavo.cultivation.cultivation.refining.RefiningRecipes;
import com.teldavo.cultivation.entity.npc.WanderingCultivatorEntity;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Server-owned, revisioned furnace order policy on the authenticated sect-site identity. */
public final class SectWorkshopOrders {
    private final SectSavedData data;
    /**
     * Layout is Sects/<sectId> holding Revision and a Sites compound keyed by site key; each site
     * holds Mode and, for repeat, Recipe.
     */
    private CompoundTag root = new CompoundTag();

    public SectWorkshopOrders(SectSavedData data) { this.data = data; }
    public void load(CompoundTag tag) { root = tag.m_6426_(); }
    public CompoundTag save() {
        // The schema stamp goes on the returned copy, so root itself never carries it.
        CompoundTag out = root.m_6426_(); out.m_128405_("Schema", 1); return out;
    }

    /**
     * Creates the sub-compound when the key is absent or holds some other tag type, so the write
     * paths can chain through missing levels; the read paths below use plain lookups and do not
     * insert keys.
     */
    private static CompoundTag child(CompoundTag parent, String key) {
        if (!parent.m_128425_(key, 10)) parent.m_128365_(key, new CompoundTag());
        return parent.m_128469_(key);
    }

    private CompoundTag account(String id) { return child(child(root, "Sects"), id); }

    boolean canAnnex(String from, String to) { return SectConquestLedger.compatible(root, from, to, "Sites"); }
    void annex(String from, String to) { SectConquestLedger.move(root, from, to, "Sites"); }
    void retire(String id) { SectConquestLedger.retire(root, id); }
    /**
     * Revision counts per sect rather than per site, so saving any one site makes every other open
     * view of that sect stale; an unknown sect reads as 0.
     */
    public long revision(String id) { return root.m_128469_("Sects").m_128469_(id).m_128454_("Revision"); }
    public CompoundTag policy(String id, String key) {
        return root.m_128469_("Sects").m_128469_(id).m_128469_("Sites").m_128469_(key).m_6426_();
    }
    /**
     * An absent Mode means auto, while an unrecognised string falls back to paused, so corrupt
     * data stops work instead of allowing it.
     */
    public static String mode(CompoundTag tag) {
        if (!tag.m_128441_("Mode")) return "auto";
        String mode = tag.m_128461_("Mode");
        return Set.of("auto", "repeat", "paused").contains(mode) ? mode : "paused";
    }
    /**
     * Skill is clamped to 0..5, giving 100% to 200%: skill 3 gives 160, skill 9 gives 200 and
     * skill -2 gives 100.
     */
    public static int speedPercent(int skill) {
        return 100 + 20 * Math.max(0, Math.min(5, skill));
    }
    /**
     * Ticks are scaled by 100/speed and rounded up, with at least one tick: 200 ticks at skill 3
     * gives ceil(125) = 125, 100 ticks at skill 2 gives ceil(71.4) = 72, and 0 ticks counts as 1.
     */
    public static int duration(int ticks, int skill) {
        return Math.max(1, (int) Math.ceil(Math.max(1, ticks) * 100.0 / speedPercent(skill)));
    }
    public static boolean supported(SectDepartmentType type) {
        return type == SectDepartmentType.ALCHEMY || type == SectDepartmentType.REFINING;
    }

    /**
     * Refining upgrade recipes are excluded here and in findRecipe alike, so the listed catalogue
     * and the recipes accepted for repeat stay the same set.
     */
    private List<?> catalogue(ServerLevel level, SectDepartmentType type) {
        return type == SectDepartmentType.ALCHEMY
                ? AlchemyRecipes.all(level)
                : RefiningRecipes.all(level).stream().filter(refining -> !refining.isUpgradeRecipe()).toList();
    }

    private Optional<CompoundTag> findRecipe(ServerLevel level, SectDepartmentType type, String id) {
        return type == SectDepartmentType.ALCHEMY
                ? AlchemyRecipes.byId(level, id).map(this::recipe)
                : RefiningRecipes.byId(level, id).filter(refining -> !refining.isUpgradeRecipe()).map(this::recipe);
    }

    /**
     * Returns null unless facilities find a site for this core and its department is alchemy or
     * refining.
     */
    public SectFacilities.Site site(ServerLevel level, String id, BlockPos core) {
        SectFacilities.Site s = data.facilities.at(level, id, core);
        return s != null && supported(s.department()) ? s : null;
    }

    /**
     * A core outside any supported site gets a fresh paused policy, so permits refuses every
     * recipe there.
     */
    public CompoundTag policy(ServerLevel level, String id, BlockPos core) {
        SectFacilities.Site s = site(level, id, core);
        if (s != null) return policy(id, s.key());
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Mode", "paused");
        return tag;
    }

    /**
     * Auto allows any recipe, repeat allows only the stored one, and paused allows none.
     */
    public boolean permits(ServerLevel level, String id, BlockPos core, String recipe) {
        CompoundTag p = policy(level, id, core);
        String mode = mode(p);
        return mode.equals("auto")
                || mode.equals("repeat") && p.m_128461_("Recipe").equals(recipe);
    }

    /**
     * Cheap entity checks run before the facility lookups; the worker must be alive, not in soul
     * state, a registered facility worker of its sect and allowed to work at this core before the
     * policy is consulted.
     */
    public boolean canStart(WanderingCultivatorEntity npc, BlockPos core, String recipe) {
        if (!(npc.m_9236_() instanceof ServerLevel level) || !npc.m_6084_()
                || npc.isNpcSoulState() || !data.facilityWorker(npc.getSectId(), npc.m_20148_())
                || !data.facilities.allowsWork(level, npc.getSectId(), npc.m_20148_(), core)) return false;
        return permits(level, npc.getSectId(), core, recipe);
    }

    /**
     * Finds the server level whose dimension id string equals the sect record's dimension; null
     * when the sect is unknown or no loaded level matches.
     */
    private ServerLevel home(MinecraftServer server, String id) {
        SectSavedData.SectRecord record = data.byId(id).orElse(null);
        if (record == null) return null;
        for (ServerLevel candidate : server.m_129785_())
            if (candidate.m_46472_().m_135782_().toString().equals(record.dimension)) return candidate;
        return null;
    }

    /**
     * The caller passes the revision its view showed; on success the stored revision becomes that
     * value plus one, so a second save from the same old view returns stale. Results are denied,
     * stale, recipe_missing or saved.
     */
    public String configure(ServerPlayer player, String id, String key, long revision,
                            String mode, String recipe) {
        if (!player.m_6084_() || !data.diplomaticManager(player, id)) return "denied";
        if (revision(id) != revision) return "stale";
        ServerLevel level = home(player.f_8924_, id);
        if (level == null) return "denied";
        // Sites are searched only in the sect's home level and must be supported, so a key for an
        // unsupported department is refused.
        SectFacilities.Site site = data.facilities.sites(level, id).stream()
                .filter(s -> s.key().equals(key) && supported(s.department()))
                .findFirst().orElse(null);
        if (site == null || !Set.of("auto", "repeat", "paused").contains(mode)) return "denied";
        if (mode.equals("repeat") && findRecipe(level, site.department(), recipe).isEmpty()) {
            return "recipe_missing";
        }
        CompoundTag acct = account(id);
        CompoundTag p = child(child(acct, "Sites"), key);
        p.m_128359_("Mode", mode);
        // Recipe is written only for repeat; switching to auto or paused leaves any earlier Recipe
        // in place, and snapshot still reports it.
        if (mode.equals("repeat")) p.m_128359_("Recipe", recipe);
        acct.m_128356_("Revision", revision + 1L);
        data.m_77762_();
        return "saved";
    }

    /**
     * Non-members get only Id, Key and Member; Valid is set only once the site resolves, and the
     * fields after it are added only then.
     */
    public CompoundTag snapshot(ServerPlayer player, String id, String key, int page) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", id); out.m_128359_("Key", key);
        boolean member = player.m_6084_() && data.workforceMember(player, id);
        out.m_128379_("Member", member);
        if (!member) return out;
        ServerLevel level = home(player.f_8924_, id);
        if (level == null) return out;
        SectFacilities.Site site = data.facilities.sites(level, id).stream()
                .filter(s -> s.key().equals(key) && supported(s.department()))
                .findFirst().orElse(null);
        if (site == null) return out;
        out.m_128379_("Valid", true);
        out.m_128379_("Manage", data.diplomaticManager(player, id));
        out.m_128356_("Revision", revision(id));
        out.m_128359_("Kind", site.department() == SectDepartmentType.ALCHEMY
                ? "alchemy" : "refining");
        CompoundTag policy = policy(id, key);
        out.m_128359_("Mode", mode(policy)); out.m_128359_("Recipe", policy.m_128461_("Recipe"));
        out.m_128356_("Pos", site.pos().m_121878_());
        out.m_128359_("Status", data.facilities.status(level, id, site));
        findRecipe(level, site.department(), policy.m_128461_("Recipe"))
                .ifPresent(r -> out.m_128365_("Current", r));
        // True when repeat is set but the stored recipe is no longer in the filtered catalogue.
        out.m_128379_("RecipeMissing", mode(policy).equals("repeat") && !out.m_128441_("Current"));
        List<?> all = catalogue(level, site.department());
        // six recipes per page
        int pages = Math.max(1, (all.size() + 5) / 6);
        // Pages hold six recipes, with at least one page: 13 recipes give (13+5)/6 = 3 pages, and
        // a requested page 7 is clamped to 2, covering indices 12..12.
        page = Math.max(0, Math.min(pages - 1, page)); out.m_128405_("Page", page);
        out.m_128405_("Pages", pages);
        ListTag recipes = new ListTag();
        for (int i = page * 6; i < Math.min(all.size(), page * 6 + 6); i++) {
            Object entry = all.get(i);
            // The catalogue holds alchemy recipes or refining recipes, and each entry goes to the
            // matching serializer.
            recipes.add(entry instanceof AlchemyRecipe alchemyRecipe
                    ? recipe(alchemyRecipe) : recipe((RefiningRecipe) entry));
        }
        out.m_128365_("Recipes", recipes);
        ListTag batches = new ListTag();
        int checked = 0;
        for (BlockPos pos : data.workshopSites(id, site.department())) {
            // At most 64 registered positions are examined and at most 4 rows are kept, which
            // bounds the work for large sects.
            if (++checked > 64 || batches.size() >= 4) break;
            // Positions outside this site or in unloaded areas are skipped, so the block entity is
            // never read from an unloaded chunk.
            if (!site.contains(pos) || !SectLabor.loadedHalo(level, pos, 0)) continue;
            BlockEntity be = level.m_7702_(pos);
            final SectFurnaceWork w;
            final boolean crafting; final int ticks, total;
            if (be instanceof AlchemyCoreBlockEntity alchemyCore) {
                w = alchemyCore.npcWork(); crafting = alchemyCore.isCrafting();
                ticks = alchemyCore.getCraftingTicks(); total = alchemyCore.getCraftingTotalTicks();
            } else if (be instanceof RefiningCoreBlockEntity refiningCore) {
                w = refiningCore.npcWork(); crafting = refiningCore.isCrafting();
                ticks = refiningCore.getCraftingTicks(); total = refiningCore.getCraftingTotalTicks();
            } else continue;
            // Only active NPC work that belongs to this sect becomes a row; idle furnaces and
            // other sects' batches are left out.
            if (!w.active() || !id.equals(w.sect())) continue;
            CompoundTag row = new CompoundTag();
            row.m_128356_("Pos", pos.m_121878_());
            row.m_128359_("Recipe", w.recipe());
            row.m_128379_("Crafting", crafting);
            row.m_128379_("Complete", w.complete());
            row.m_128405_("Ticks", ticks); row.m_128405_("Total", total);
            if (w.worker() != null) {
                row.m_128362_("Worker", w.worker());
                // Skill is read from the department's matching skill, the same value that sets the
                // worker's speed bonus.
                row.m_128405_("Skill", data.workSkills.level(w.worker(),
                        site.department() == SectDepartmentType.ALCHEMY
                                ? SectWorkSkills.Skill.ALCHEMY : SectWorkSkills.Skill.REFINING));
            }
            findRecipe(level, site.department(), w.recipe()).ifPresent(r ->
                    row.m_128359_("Name", r.m_128461_("Name")));
            batches.add(row);
        }
        out.m_128365_("Batches", batches);
        // Only the first 64 roster entries are checked, and only those loaded as wandering
        // cultivators in the home level.
        for (CompoundTag person : data.facilityRoster(id).stream()
                .limit(64L).toList()) {
            UUID uuid = person.m_128342_("Uuid");
            if (!(level.m_8791_(uuid) instanceof WanderingCultivatorEntity npc)) continue;
            var assignment = data.departmentWorkAssignment(level, id, uuid, level.m_46468_());
            // A person counts when assigned to this site key or when their current department
            // assignment's core lies inside the site.
            if (!site.key().equals(data.facilityAssignment(id, uuid))
                    && (assignment == null || !site.contains(assignment.corePos()))) continue;
            String phase = SectLabor.state(npc).m_128461_("Phase");
            // Only the first non-empty phase found is reported, and the search stops there.
            if (!phase.isEmpty()) { out.m_128359_("WorkerPhase", phase); break; }
        }
        return out;
    }

    /**
     * Builds the view of one recipe: id, display name as JSON, icon, qi cost per item and needs,
     * each need giving a count, the first matching item as its icon (when there is one) and
     * whether more than one item would match.
     */
    private CompoundTag recipe(RefiningRecipe refining) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", refining.id());
        out.m_128359_("Name", Component.Serializer.m_130703_(refining.displayName()));
        out.m_128365_("Icon", new ItemStack(refining.iconItem()).m_41739_(new CompoundTag()));
        out.m_128405_("Qi", refining.qiCostPerItem());
        ListTag needs = new ListTag();
        for (RefiningRecipe.IngredientEntry ingredient : refining.ingredientList()) {
            CompoundTag entry = new CompoundTag(); entry.m_128405_("Count", ingredient.count());
            ItemStack[] choices = ingredient.ingredient().m_43908_();
            if (choices.length > 0) entry.m_128365_("Icon", choices[0].m_41739_(new CompoundTag()));
            entry.m_128379_("Alternatives", choices.length > 1); needs.add(entry);
        }
        out.m_128365_("Needs", needs);
        return out;
    }
    /**
     * Same layout as the refining form, except the qi cost is per pill and each need also carries
     * its minimum blood age.
     */
    private CompoundTag recipe(AlchemyRecipe alchemy) {
        CompoundTag out = new CompoundTag();
        out.m_128359_("Id", alchemy.id());
        out.m_128359_("Name", Component.Serializer.m_130703_(alchemy.displayName()));
        out.m_128365_("Icon", new ItemStack(alchemy.iconItem()).m_41739_(new CompoundTag()));
        out.m_128405_("Qi", alchemy.qiCostPerPill());
        ListTag needs = new ListTag();
        for (AlchemyRecipe.IngredientEntry ingredient : alchemy.ingredientList()) {
            CompoundTag entry = new CompoundTag(); entry.m_128405_("Count", ingredient.count());
            entry.m_128405_("BloodAge", ingredient.minBloodAge());
            ItemStack[] choices = ingredient.ingredient().m_43908_();
            if (choices.length > 0) entry.m_128365_("Icon", choices[0].m_41739_(new CompoundTag()));
            entry.m_128379_("Alternatives", choices.length > 1); needs.add(entry);
        }
        out.m_128365_("Needs", needs);
        return out;
    }
}
