/*
 * Builds a fixed part tree for one model layer and returns it wrapped in a LayerDefinition. A root
 * part offset 24 on the second axis holds a single body pivot, and every other part hangs off
 * body; a few sit one level deeper, under a rotating mount or under the last piece of an arm. No
 * cube is ever added to the CubeListBuilder passed for a part, so each entry contributes only its
 * name and its pose: three offsets from its parent followed by three rotation angles in radians.
 * Ring features repeat at fixed angle steps, a chain of segments drops straight and then coils,
 * and eight arm chains stand on a circle. Nothing is kept between calls, so each call to create
 * builds a fresh, independent tree.
 */
package com.teldavo.cultivation.client.model.shiyuan;

import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * Holds no state and exposes only the static create factory, so it never needs an instance.
 */
public final class ShiyuanLayer {

    /**
     * The PartDefinition returned by each m_171599_ call is kept in a local only when a child is
     * attached to it, so the nesting is exactly what the locals show and every other part is a
     * direct child of body.
     */
    public static LayerDefinition create() {
        MeshDefinition meshdefinition = new MeshDefinition();
        // Every part must descend from this mesh root, or it would not be part of the mesh that is
        // wrapped and returned at the end.
        PartDefinition partdefinition = meshdefinition.m_171576_();
        // The offset of 24 on the second axis is inherited by every part below, so all the
        // coordinates that follow are measured from this shifted origin.
        PartDefinition root = partdefinition.m_171599_("root", CubeListBuilder.m_171558_(),
                PartPose.m_171423_(0.0F, 24.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // Body has a zero pose, so body-space coordinates below are the same as root-space
        // coordinates.
        PartDefinition body = root.m_171599_("body", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        // The eight flanks are turned by 0, -π/4, -π/2 and so on down to -7π/4 (-5.497787), a full
        // turn in 45° steps. Adding or removing one means respacing every angle, and the jaw
        // mounts and buried collars reuse this same angle list.
        body.m_171599_("flank_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("flank_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -0.7853982F, 0.0F));

        body.m_171599_("flank_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -1.5707964F, 0.0F));

        body.m_171599_("flank_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -2.3561945F, 0.0F));

        body.m_171599_("flank_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.1415927F, 0.0F));

        body.m_171599_("flank_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.9269907F, 0.0F));

        body.m_171599_("flank_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -4.712389F, 0.0F));

        body.m_171599_("flank_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -5.497787F, 0.0F));

        // Each mount carries only the rotation and its jaw carries only the offset, so the jaw is
        // swept around the ring by the mount's angle while staying 249.6 out from the rotation
        // axis. Jaws on even indices sit at -108.8 and jaws on odd indices at -111.04, which
        // alternates their heights by 2.24.
        PartDefinition jaw_mount_00 = body.m_171599_("jaw_mount_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, 0.0F, 0.0F));
        jaw_mount_00.m_171599_("jaw_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -108.8F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_01 = body.m_171599_("jaw_mount_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -0.7853982F, 0.0F));
        jaw_mount_01.m_171599_("jaw_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -111.04F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_02 = body.m_171599_("jaw_mount_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -1.5707964F, 0.0F));
        jaw_mount_02.m_171599_("jaw_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -108.8F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_03 = body.m_171599_("jaw_mount_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -2.3561945F, 0.0F));
        jaw_mount_03.m_171599_("jaw_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -111.04F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_04 = body.m_171599_("jaw_mount_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.1415927F, 0.0F));
        jaw_mount_04.m_171599_("jaw_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -108.8F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_05 = body.m_171599_("jaw_mount_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.9269907F, 0.0F));
        jaw_mount_05.m_171599_("jaw_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -111.04F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_06 = body.m_171599_("jaw_mount_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -4.712389F, 0.0F));
        jaw_mount_06.m_171599_("jaw_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -108.8F,  249.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition jaw_mount_07 = body.m_171599_("jaw_mount_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -5.497787F, 0.0F));
        jaw_mount_07.m_171599_("jaw_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -111.04F,  249.6F, 0.0F, 0.0F, 0.0F));

        // Six eye mounts step by -π/3 (1.0471976) from -0.29670596; for example, -0.29670596 -
        // 1.0471976 = -1.3439035. Because of that starting angle, the eyes fall between the flank
        // angles rather than on them. Each lid sits 318.4 out and -124.8 on the second axis in its
        // mount's rotated frame.
        PartDefinition eye_mount_00 = body.m_171599_("eye_mount_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -0.29670596F, 0.0F));
        eye_mount_00.m_171599_("lid_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        PartDefinition eye_mount_01 = body.m_171599_("eye_mount_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -1.3439035F, 0.0F));
        eye_mount_01.m_171599_("lid_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        PartDefinition eye_mount_02 = body.m_171599_("eye_mount_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -2.3911011F, 0.0F));
        eye_mount_02.m_171599_("lid_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        PartDefinition eye_mount_03 = body.m_171599_("eye_mount_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.4382987F, 0.0F));
        eye_mount_03.m_171599_("lid_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        PartDefinition eye_mount_04 = body.m_171599_("eye_mount_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -4.485496F, 0.0F));
        eye_mount_04.m_171599_("lid_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        PartDefinition eye_mount_05 = body.m_171599_("eye_mount_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -5.532694F, 0.0F));
        eye_mount_05.m_171599_("lid_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -124.8F,  318.4F, 0.0F, 0.0F, 0.0F));

        // Three sockets lie on the body's central axis at -104, 16 and -208 on the second axis, so
        // socket_warning is twice as far along as socket_mouth.
        body.m_171599_("socket_mouth", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -104.0F,  0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("socket_swallow", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  16.0F,  0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("socket_warning", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -208.0F,  0.0F, 0.0F, 0.0F, 0.0F));

        // The collars share the flank angles but have no offset, so each one is only a rotated
        // pivot at the body origin.
        body.m_171599_("buried_collar_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("buried_collar_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -0.7853982F, 0.0F));

        body.m_171599_("buried_collar_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -1.5707964F, 0.0F));

        body.m_171599_("buried_collar_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -2.3561945F, 0.0F));

        body.m_171599_("buried_collar_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.1415927F, 0.0F));

        body.m_171599_("buried_collar_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -3.9269907F, 0.0F));

        body.m_171599_("buried_collar_6", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -4.712389F, 0.0F));

        body.m_171599_("buried_collar_7", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  0.0F, 0.0F, -5.497787F, 0.0F));

        // Segments 00 to 09 form a straight column at 192 + 49.6·n on the second axis, each with a
        // first angle of -π/2. For example, segment 09 sits at 192 + 9·49.6 = 638.4.
        body.m_171599_("body_segment_00", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  192.0F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_01", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  241.6F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_02", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  291.2F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_03", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  340.8F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_04", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  390.4F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_05", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  440.0F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_06", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  489.6F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_07", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  539.2F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_08", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  588.8F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        body.m_171599_("body_segment_09", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  638.4F,  0.0F, -1.5707964F, -0.0F, 0.0F));

        // Segment 10 keeps the 49.6 spacing (638.4 + 49.6 = 688) but takes the coil's orientation.
        // From here each next segment lies about 93.9 away horizontally; for 10 to 11 that is
        // sqrt(10.597² + 93.297²) ≈ 93.9. The middle angle drops by 0.2261947 per step:
        // -0.11309733, -0.33929202, -0.56548667.
        body.m_171599_("body_segment_10", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  688.0F,  0.0F, -0.053446688F, -0.11309733F, 0.0F));

        // Each segment's small first angle matches its slope toward the next segment. From 10 to
        // 11 the climb is 5.02 over a run of 93.9, and atan gives about 0.0534. The climbs shrink
        // to about 0.16 by the last step, so the tilt fades to -0.00168 at segment 34. Moving any
        // position means recomputing its neighbours' angles.
        body.m_171599_("body_segment_11", CubeListBuilder.m_171558_(), PartPose.m_171423_(-10.59682F,  693.02325F,  93.29664F, -0.053236157F, -0.33929202F, 0.0F));

        body.m_171599_("body_segment_12", CubeListBuilder.m_171558_(), PartPose.m_171423_(-41.84742F,  698.0267F,  181.84016F, -0.052815914F, -0.56548667F, 0.0F));

        body.m_171599_("body_segment_13", CubeListBuilder.m_171558_(), PartPose.m_171423_(-92.15968F,  702.99054F,  261.1196F, -0.052187584F, -0.79168135F, 0.0F));

        body.m_171599_("body_segment_14", CubeListBuilder.m_171558_(), PartPose.m_171423_(-158.9704F,  707.8952F,  327.09598F, -0.051353615F, -1.017876F, 0.0F));

        body.m_171599_("body_segment_15", CubeListBuilder.m_171558_(), PartPose.m_171423_(-238.87581F,  712.7214F,  376.40805F, -0.05031724F, -1.2440706F, 0.0F));

        body.m_171599_("body_segment_16", CubeListBuilder.m_171558_(), PartPose.m_171423_(-327.80505F,  717.44995F,  406.54355F, -0.04908249F, -1.4702654F, 0.0F));

        // Segments 17 to 30 write the same turning sequence in the equivalent form (π - a, b, π),
        // because adding π to the first and third angles and using π - b in the middle gives the
        // same orientation. For example, segment 17 maps to a middle angle of π + 1.4451326 - 2π =
        // -1.6964601, which is segment 16's -1.4702654 minus 0.2261947. Any edit in this range
        // must stay in this form.
        body.m_171599_("body_segment_17", CubeListBuilder.m_171558_(), PartPose.m_171423_(-421.22748F,  722.0623F,  415.96716F, 3.0939386F, -1.4451326F, 3.1415927F));

        body.m_171599_("body_segment_18", CubeListBuilder.m_171558_(), PartPose.m_171423_(-514.3836F,  726.5403F,  404.1988F, 3.0955548F, -1.218938F, 3.1415927F));

        body.m_171599_("body_segment_19", CubeListBuilder.m_171558_(), PartPose.m_171423_(-602.5274F,  730.86615F,  371.83804F, 3.0973527F, -0.99274325F, 3.1415927F));

        body.m_171599_("body_segment_20", CubeListBuilder.m_171558_(), PartPose.m_171423_(-681.1684F,  735.0228F,  320.5335F, 3.0993257F, -0.76654863F, 3.1415927F));

        body.m_171599_("body_segment_21", CubeListBuilder.m_171558_(), PartPose.m_171423_(-746.3F,  738.9939F,  252.899F, 3.1014652F, -0.54035395F, 3.1415927F));

        body.m_171599_("body_segment_22", CubeListBuilder.m_171558_(), PartPose.m_171423_(-794.60406F,  742.7638F,  172.38023F, 3.1037636F, -0.31415927F, 3.1415927F));

        body.m_171599_("body_segment_23", CubeListBuilder.m_171558_(), PartPose.m_171423_(-823.6197F,  746.3175F,  83.07935F, 3.1062114F, -0.087964594F, 3.1415927F));

        body.m_171599_("body_segment_24", CubeListBuilder.m_171558_(), PartPose.m_171423_(-831.8686F,  749.64105F,  -10.45412F, 3.1087992F, 0.13823007F, 3.1415927F));

        body.m_171599_("body_segment_25", CubeListBuilder.m_171558_(), PartPose.m_171423_(-818.9306F,  752.7214F,  -103.45499F, 3.1115167F, 0.36442474F, 3.1415927F));

        body.m_171599_("body_segment_26", CubeListBuilder.m_171558_(), PartPose.m_171423_(-785.4648F,  755.5462F,  -191.18523F, 3.1143534F, 0.59061944F, 3.1415927F));

        body.m_171599_("body_segment_27", CubeListBuilder.m_171558_(), PartPose.m_171423_(-733.1761F,  758.10455F,  -269.1753F, 3.1172981F, 0.81681406F, 3.1415927F));

        body.m_171599_("body_segment_28", CubeListBuilder.m_171558_(), PartPose.m_171423_(-664.72845F,  760.38617F,  -333.45187F, 3.120339F, 1.0430088F, 3.1415927F));

        body.m_171599_("body_segment_29", CubeListBuilder.m_171558_(), PartPose.m_171423_(-583.6091F,  762.38214F,  -380.74033F, 3.123464F, 1.2692034F, 3.1415927F));

        body.m_171599_("body_segment_30", CubeListBuilder.m_171558_(), PartPose.m_171423_(-493.95062F,  764.08453F,  -408.6315F, 3.126661F, 1.495398F, 3.1415927F));

        // From segment 31 the plain form returns. Segment 30's middle angle 1.495398 is read as π
        // - 1.495398 = 1.6461947, and subtracting the 0.2261947 step gives 1.42, the value used
        // here.
        body.m_171599_("body_segment_31", CubeListBuilder.m_171558_(), PartPose.m_171423_(-400.3209F,  765.48663F,  -415.7044F, -0.011675379F, 1.4199998F, -0.0F));

        body.m_171599_("body_segment_32", CubeListBuilder.m_171558_(), PartPose.m_171423_(-307.48993F,  766.583F,  -401.59875F, -0.00837281F, 1.1938052F, -0.0F));

        body.m_171599_("body_segment_33", CubeListBuilder.m_171558_(), PartPose.m_171423_(-220.18716F,  767.3692F,  -367.03314F, -0.005037015F, 0.96761054F, -0.0F));

        body.m_171599_("body_segment_34", CubeListBuilder.m_171558_(), PartPose.m_171423_(-142.86034F,  767.84216F,  -313.7686F, -0.001681229F, 0.74141586F, -0.0F));

        // The two cirri share one position 93.9 beyond segment 34 (dx 63.41, dz 69.25) at the
        // final height of 768. They differ only in the sign of the middle angle (±0.24497867), so
        // each mirrors the other.
        body.m_171599_("tail_cirrus_-1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-79.44893F,  768.0F,  -244.51866F, 2.9499454F, 0.24497867F, 3.1415927F));

        body.m_171599_("tail_cirrus_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-79.44893F,  768.0F,  -244.51866F, 2.9499454F, -0.24497867F, 3.1415927F));

        // Each of the eight arms is six parts that are all direct children of body, not nested, so
        // moving _0 does not carry the rest. From each arm's base the pieces step along the third
        // axis by 128, 112, 96, 96 and 80, for a total of 512. For arm_00 that gives 310.4, 438.4,
        // 550.4, 646.4, 742.4 and 822.4, and every piece sits at -43.2 on the second axis.
        body.m_171599_("arm_00_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  310.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_00_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  438.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_00_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  550.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_00_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  646.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_00_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  742.4F, 0.0F, 0.0F, 0.0F));

        // Only the _5 piece is kept in a local, because only it gets a child: a grip socket 64
        // further along the third axis.
        PartDefinition arm_00_5 = body.m_171599_("arm_00_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  822.4F, 0.0F, 0.0F, 0.0F));
        arm_00_5.m_171599_("socket_grip_00",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // The arm bases lie on a circle of radius 310.4 at 45° steps, and the diagonal coordinates
        // are 310.4·cos45° = 219.48595. No arm is rotated, so every chain runs toward +third axis
        // from its base; arm_01 ends at 219.48595 + 512 = 731.48596.
        body.m_171599_("arm_01_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  219.48595F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_01_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  347.48593F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_01_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  459.48593F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_01_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  555.48596F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_01_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  651.48596F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_01_5 = body.m_171599_("arm_01_5",    CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  731.48596F, 0.0F, 0.0F, 0.0F));
        arm_01_5.m_171599_("socket_grip_01",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // arm_02 starts on the first axis at -310.4, so its third coordinates are just the step
        // totals: 0, 128, 240, 336, 432 and 512.
        body.m_171599_("arm_02_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_02_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  128.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_02_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  240.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_02_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  336.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_02_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  432.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_02_5 = body.m_171599_("arm_02_5",	CubeListBuilder.m_171558_(), PartPose.m_171423_(-310.4F,  -43.2F,  512.0F, 0.0F, 0.0F, 0.0F));
        arm_02_5.m_171599_("socket_grip_02",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // This base has a negative third coordinate (-219.48595), so the chain crosses zero
        // between _1 (-91.48594) and _2 (20.51406).
        body.m_171599_("arm_03_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  -219.48595F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_03_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  -91.48594F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_03_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  20.51406F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_03_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  116.51406F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_03_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  212.51405F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_03_5 = body.m_171599_("arm_03_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(-219.48595F,  -43.2F,  292.51407F, 0.0F, 0.0F, 0.0F));
        arm_03_5.m_171599_("socket_grip_03",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // The base is at -310.4 on the third axis, and the chain ends at -310.4 + 512 = 201.6.
        body.m_171599_("arm_04_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  -310.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_04_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  -182.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_04_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  -70.4F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_04_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  25.6F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_04_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  121.6F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_04_5 = body.m_171599_("arm_04_5",  CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  -43.2F,  201.6F, 0.0F, 0.0F, 0.0F));
        arm_04_5.m_171599_("socket_grip_04",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // arm_05 matches arm_03 with the first coordinate's sign flipped, so the two chains mirror
        // each other across the body's central plane.
        body.m_171599_("arm_05_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  -219.48595F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_05_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  -91.48594F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_05_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  20.51406F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_05_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  116.51406F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_05_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  212.51405F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_05_5 = body.m_171599_("arm_05_5",   CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  292.51407F, 0.0F, 0.0F, 0.0F));
        arm_05_5.m_171599_("socket_grip_05",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // arm_06 matches arm_02 with the first coordinate's sign flipped (310.4 instead of
        // -310.4).
        body.m_171599_("arm_06_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  0.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_06_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  128.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_06_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  240.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_06_3", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  336.0F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_06_4", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  432.0F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_06_5 = body.m_171599_("arm_06_5", CubeListBuilder.m_171558_(), PartPose.m_171423_(310.4F,  -43.2F,  512.0F, 0.0F, 0.0F, 0.0F));
        arm_06_5.m_171599_("socket_grip_06",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // arm_07 matches arm_01 with the first coordinate's sign flipped, and so ends at the same
        // 731.48596.
        body.m_171599_("arm_07_0", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  219.48595F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_07_1", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  347.48593F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_07_2", CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  459.48593F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_07_3",  CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  555.48596F, 0.0F, 0.0F, 0.0F));

        body.m_171599_("arm_07_4",  CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  651.48596F, 0.0F, 0.0F, 0.0F));

        PartDefinition arm_07_5 = body.m_171599_("arm_07_5",   CubeListBuilder.m_171558_(), PartPose.m_171423_(219.48595F,  -43.2F,  731.48596F, 0.0F, 0.0F, 0.0F));
        arm_07_5.m_171599_("socket_grip_07",    CubeListBuilder.m_171558_(), PartPose.m_171423_(0.0F,  0.0F,  64.0F, 0.0F, 0.0F, 0.0F));

        // meshdefinition now holds the whole tree built above through its root. It is passed
        // together with the integers 1024 and 466, and a new layer is returned on every call.
        return LayerDefinition.m_171565_(meshdefinition, 1024, 466);
    }
}
