/*
 * Ties a MiniEngine and an AOMaintenanceWorldRuntime to the lifetime of one running server and
 * feeds them timing data. On server start it builds a Scope from the loaded mods as id@version
 * strings, the world path and "forge:1.20.1", then creates both objects under the config folder
 * "adaptive optimization". On stop the fields are cleared before the objects are closed. Tick
 * handlers time each server tick from START to END and pass the duration to the engine, and render
 * frames pass a timestamp. The ao command tree reads `active` each time it runs, so it answers "AO
 * inactive" when no engine exists.
 */
package org.evrivel;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import org.evrivel.minimal.MiniEngine;
import org.evrivel.minimal.Scope;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("adaptive_optimization")
public final class EvriVel {
    private static final Logger LOG = LoggerFactory.getLogger("Adaptive Optimization");
    /**
     * Written on server events but also read from render ticks and commands; handlers copy it into
     * a local first so a stop that nulls it mid-call cannot cause a null dereference after the
     * check.
     */
    private volatile MiniEngine active;
    private volatile AOMaintenanceWorldRuntime privateWorldMaintenance;
    /**
     * Tick events from any server other than this one are ignored.
     */
    private volatile MinecraftServer current;
    private long tickStart;
    /**
     * This field and the next two are reset on each server start, so the reflective lookup runs
     * once per server and the witness baseline starts again at zero.
     */
    private boolean asmChecked;
    private Field asmField;
    private long lastAsmWitness;
    public EvriVel() {
        LOG.info("AO_MINIMAL phase=BUILD_IDENTIFIED build=T227_PREVIEW2_MIXIN_SEMANTICS_PREARM_RECOVERY");
        MinecraftForge.EVENT_BUS.register(this);
    }
    @SubscribeEvent
    public void started(ServerStartedEvent event) {
        MinecraftServer server=event.getServer();
        // Bare ids go to the engine, while the id@version list feeds the Scope; for example mod
        // jei at version v appears as "jei@v".
        Set<String> modIds=ModList.get().getMods().stream().map(i->i.getModId()).collect(Collectors.toSet());
        List<String> fullModSet=ModList.get().getMods().stream().map(i->i.getModId()+"@"+i.getVersion()).toList();
        // The path is made absolute and normalized so "." and ".." segments do not change the
        // string put into the Scope.
        String world=server.m_129843_(LevelResource.f_78182_).toAbsolutePath().normalize().toString();
        Scope scope=Scope.of(fullModSet,world,"forge:1.20.1");
        try{
            active=new MiniEngine(FMLPaths.CONFIGDIR.get().resolve("adaptive optimization"),scope,modIds,LOG::info);
            privateWorldMaintenance=new AOMaintenanceWorldRuntime(
                    FMLPaths.CONFIGDIR.get().resolve("adaptive optimization"),scope,LOG::info);
            fullModSet.stream().filter(m->m.startsWith("forge@")).findFirst().ifPresent(forge->LOG.info("AO_MINIMAL phase=FORGE_COMPAT_DETECTED loader={} mc=1.20.1",forge));
            // Set only after both constructors return, so if either throws IOException `current`
            // stays null and the tick handler returns early for every tick.
            current=server;
            asmChecked=false;
            asmField=null;
            lastAsmWitness=0L;
            LOG.info("AO_MINIMAL phase=SERVER_STARTED mode={} trigger=real_server",
                    server.m_6982_()?"DEDICATED":"INTEGRATED");
        }catch(IOException ex){LOG.error("AO_MINIMAL cannot initialize",ex);}
    }
    @SubscribeEvent public void stopped(ServerStoppedEvent event){
        MiniEngine engine=active;
        // Fields are nulled before closing, so any handler that reads them afterwards gets null
        // instead of a closed object.
        active=null;current=null;
        AOMaintenanceWorldRuntime runtime=privateWorldMaintenance;
        privateWorldMaintenance=null;
        if(runtime!=null) runtime.close();
        if(engine!=null) engine.close();
        LOG.info("AO_MINIMAL phase=SERVER_STOPPED");
    }
    @SubscribeEvent public void renderTick(TickEvent.RenderTickEvent event){
        // Only the END phase is forwarded, giving one call per frame.
        if(event.phase!=TickEvent.Phase.END) return;
        MiniEngine engine=active;
        if(engine!=null) engine.onRenderFrame(System.nanoTime());
    }
    @SubscribeEvent public void tick(TickEvent.ServerTickEvent e){
        // Also returns for every tick while no server has started successfully.
        if(e.getServer()!=current)return;
        if(e.phase==TickEvent.Phase.START)tickStart=System.nanoTime();
        else if(e.phase==TickEvent.Phase.END){
            MiniEngine engine=active;
            // Elapsed time is clamped to at least zero; for example START at 1,000,000 ns and END
            // at 51,000,000 ns passes 50,000,000.
            if(engine!=null)engine.onTick(Math.max(0,System.nanoTime()-tickStart));
            if(engine!=null) verifyAsmWitness(e.getServer());
            AOMaintenanceWorldRuntime runtime=privateWorldMaintenance;
            // The maintenance runtime runs at the end of every tick even when the engine is
            // absent.
            if(runtime!=null)runtime.onEndTick(e.getServer());
        }
    }
    /** Looks up the counter field added to MinecraftServer by bytecode transformation and logs its progress every 1200 ticks. */
    private void verifyAsmWitness(MinecraftServer server){
        if(!asmChecked){
            // Marked before the lookup so a missing field is logged once rather than on every
            // tick.
            asmChecked=true;
            try{
                asmField=MinecraftServer.class.getDeclaredField("ao$minimalPhysicalTicks");
                LOG.info("AO_MINIMAL phase=ASM_FIELD_PRESENT class=net.minecraft.server.MinecraftServer");
                LOG.info("AO_MINIMAL phase=ASM_INSTALLED witness=defined_field");
            }catch(ReflectiveOperationException missing){
                LOG.warn("AO_MINIMAL phase=ASM_NOT_INSTALLED reason=field_absent_after_definition");
                return;
            }
        }
        // A failed lookup or an unreadable field leaves this null, which stops all later reads.
        if(asmField==null)return;
        // While lastAsmWitness is still 0, every call reads the field; once a positive value is
        // stored, reads happen only when m_129921_() is a multiple of 1200.
        if(lastAsmWitness>0&&server.m_129921_()%1200!=0)return;
        try{
            // The null receiver reads the field as a static value.
            long now=asmField.getLong(null);
            // Logs only when the counter grew, for example from 37 to 2437 gives delta 2400; the
            // new value is stored either way.
            if(now>lastAsmWitness)LOG.info("AO_MINIMAL phase=ASM_EXECUTED physical_tick_count={} delta={}",now,now-lastAsmWitness);
            lastAsmWitness=now;
        }catch(IllegalAccessException e){
            LOG.warn("AO_MINIMAL phase=ASM_WITNESS_UNREADABLE",e);
            // Clearing the field stops every later read.
            asmField=null;
        }
    }
    @SubscribeEvent public void commands(RegisterCommandsEvent event){
        // Every subcommand hangs off the "ao" literal and is gated by the requires predicate
        // m_6761_(2).
        LiteralArgumentBuilder<CommandSourceStack> root=Commands.m_82127_("ao").requires(source->source.m_6761_(2));
        root.then(Commands.m_82127_("status").executes(ctx->reply(ctx.getSource(),active==null?"AO inactive":active.status())));
        // Each candidate is shown as id=state, joined with commas.
        root.then(Commands.m_82127_("list").executes(ctx->{MiniEngine engine=active;return reply(ctx.getSource(),engine==null?"AO inactive":engine.candidates().stream().map(c->c.id()+"="+engine.state(c.id())).collect(Collectors.joining(", ")));}));
        root.then(Commands.m_82127_("investigate").then(Commands.m_82129_("modid",StringArgumentType.word()).executes(ctx->{MiniEngine engine=active;if(engine==null)return reply(ctx.getSource(),"AO inactive");return reply(ctx.getSource(),engine.investigateMod(StringArgumentType.getString(ctx,"modid")));})));
        root.then(Commands.m_82127_("vector-auto-status").executes(ctx->{MiniEngine engine=active;return reply(ctx.getSource(),engine==null?"AO inactive":engine.vectorAutoStatus());}));
        // One executor per action; endsWith("on") gives true for vector-auto-on and false for
        // vector-auto-off.
        for(String action:new String[]{"vector-auto-on","vector-auto-off"}) root.then(Commands.m_82127_(action).executes(ctx->{MiniEngine engine=active;return reply(ctx.getSource(),engine==null?"AO inactive":engine.vectorAutoEnable(action.endsWith("on")));}));
        root.then(Commands.m_82127_("vector-list").executes(ctx->{MiniEngine engine=active;return reply(ctx.getSource(),engine==null?"AO inactive":engine.vectorList());}));
        // Any action other than vector-trusted and vector-activate falls to the default branch and
        // calls vectorRevoke.
        for(String action:new String[]{"vector-trusted","vector-activate","vector-revoke"})root.then(Commands.m_82127_(action).then(Commands.m_82129_("id",StringArgumentType.word()).executes(ctx->{MiniEngine engine=active;if(engine==null)return reply(ctx.getSource(),"AO inactive");String id=StringArgumentType.getString(ctx,"id");CommandSourceStack source=ctx.getSource();String response=switch(action){case"vector-trusted"->engine.vectorTrust(id);case"vector-activate"->engine.vectorActivate(id);default->engine.vectorRevoke(id);};return reply(source,response);})));
        for(String verb:new String[]{"experiment","trusted","install","revoke"}){
            root.then(Commands.m_82127_(verb).then(Commands.m_82129_("id",StringArgumentType.word()).executes(ctx->{
                MiniEngine engine=active; if(engine==null) return reply(ctx.getSource(),"AO inactive");
                String id=StringArgumentType.getString(ctx,"id");
                // IllegalArgumentException from the engine becomes a reply carrying its message,
                // so a bad id yields text instead of a failed command; any verb not matched
                // earlier calls revoke.
                try{
                    String response=switch(verb){case "experiment"->engine.experiment(id);case "trusted"->engine.trusted(id);case "install"->engine.install(id);default->engine.revoke(id);};
                    return reply(ctx.getSource(),response);
                }catch(IllegalArgumentException invalid){return reply(ctx.getSource(),invalid.getMessage());}
            })));
        }
        event.getDispatcher().register(root);
    }
    private static int reply(CommandSourceStack source,String message){
        source.m_288197_(()->Component.m_237113_(message),false);
        // Each executor returns 1, including the "AO inactive" replies.
        return 1;
    }
}
