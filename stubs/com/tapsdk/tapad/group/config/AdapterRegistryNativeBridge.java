package com.tapsdk.tapad.group.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the shared Rust core's adapter registry (the native library is not available here).
 * The registry decides which adapters to initialise and publish. begin() answers command 1 for
 * each available network and command 4 for each unavailable one; each apply() answers command 2
 * (reason 0) on success or 3 (reason 10) on failure; close() withdraws every published network
 * with command 5. Counts are cumulative and a batch is terminal once every network is ready,
 * failed or unavailable.
 */
public final class AdapterRegistryNativeBridge {

    public static final int INITIALIZE = 1, PUBLISH = 2, WITHDRAW_FAILED = 3, SKIP = 4, WITHDRAW_CLOSED = 5;
    public static final int REASON_NONE = 0, REASON_INIT_FAILED = 10, REASON_UNAVAILABLE = 20;
    /** Status of a RegistryException: bad facts, or a call the session's state does not allow. */
    public static final int STATUS_INVALID_FACTS = -9501, STATUS_INVALID_STATE = -9503;

    private AdapterRegistryNativeBridge() {
    }

    public static final class Fact {
        public final int networkId;
        public final boolean available;
        public final boolean noVersionLimit;
        public final String pinnedPartnerVersion;
        public final String actualPartnerVersion;

        public Fact(int networkId, boolean available, boolean noVersionLimit,
                    String pinnedPartnerVersion, String actualPartnerVersion) {
            this.networkId = networkId;
            this.available = available;
            this.noVersionLimit = noVersionLimit;
            this.pinnedPartnerVersion = pinnedPartnerVersion;
            this.actualPartnerVersion = actualPartnerVersion;
        }
    }

    public static final class Command {
        public final int networkId;
        public final int command;
        public final int reason;
        public final int lifecycleToken;
        private final boolean partnerVersionAdvisory;

        public Command(int networkId, int command, int reason, int lifecycleToken,
                       boolean partnerVersionAdvisory) {
            this.networkId = networkId;
            this.command = command;
            this.reason = reason;
            this.lifecycleToken = lifecycleToken;
            this.partnerVersionAdvisory = partnerVersionAdvisory;
        }

        /** True when the network is version limited and its SDK is not the pinned version. */
        public boolean hasPartnerVersionAdvisory() {
            return partnerVersionAdvisory;
        }
    }

    public static final class CommandBatch {
        public final List<Command> commands;
        public final int readyCount;
        public final int failedCount;
        public final int unavailableCount;
        public final boolean terminal;

        public CommandBatch(List<Command> commands, int readyCount, int failedCount,
                            int unavailableCount, boolean terminal) {
            this.commands = Collections.unmodifiableList(commands);
            this.readyCount = readyCount;
            this.failedCount = failedCount;
            this.unavailableCount = unavailableCount;
            this.terminal = terminal;
        }
    }

    public static final class RegistryException extends Exception {
        public final int status;

        public RegistryException(int status) {
            super("adapter registry status " + status);
            this.status = status;
        }
    }

    public static final class Session {
        public final CommandBatch initialCommands;

        private final int total;
        /** Facts waiting for their initialise result, by lifecycle token. */
        private final Map<Integer, Fact> pending = new LinkedHashMap<>();
        private final List<Integer> published = new ArrayList<>();
        private int failed;
        private int unavailable;
        private boolean finished;

        private Session(List<Fact> facts) throws RegistryException {
            total = facts.size();
            List<Integer> seen = new ArrayList<>();
            List<Command> commands = new ArrayList<>();
            int token = 0;
            for (Fact fact : facts) {
                if (seen.contains(fact.networkId)) {
                    throw new RegistryException(STATUS_INVALID_FACTS);
                }
                seen.add(fact.networkId);
                if (fact.available) {
                    token++;
                    pending.put(token, fact);
                    commands.add(new Command(fact.networkId, INITIALIZE, REASON_NONE, token,
                            !fact.noVersionLimit
                                    && !Objects.equals(fact.pinnedPartnerVersion, fact.actualPartnerVersion)));
                } else {
                    unavailable++;
                    commands.add(new Command(fact.networkId, SKIP, REASON_UNAVAILABLE, 0, false));
                }
            }
            initialCommands = batch(commands);
        }

        /** Records the initialise result for a token that begin() handed out and is still open. */
        public CommandBatch apply(int token, boolean ok) throws RegistryException {
            Fact fact = finished ? null : pending.remove(token);
            if (fact == null) {
                throw new RegistryException(STATUS_INVALID_STATE);
            }
            Command command;
            if (ok) {
                published.add(fact.networkId);
                command = new Command(fact.networkId, PUBLISH, REASON_NONE, token, false);
            } else {
                failed++;
                command = new Command(fact.networkId, WITHDRAW_FAILED, REASON_INIT_FAILED, token, false);
            }
            return batch(Collections.singletonList(command));
        }

        /** Ends the session, withdrawing every published network. */
        public CommandBatch close() throws RegistryException {
            if (finished) {
                throw new RegistryException(STATUS_INVALID_STATE);
            }
            finished = true;
            List<Command> commands = new ArrayList<>();
            for (int networkId : published) {
                commands.add(new Command(networkId, WITHDRAW_CLOSED, REASON_NONE, 0, false));
            }
            return batch(commands);
        }

        /** Ends the session with no commands. */
        public void abort() {
            finished = true;
        }

        private CommandBatch batch(List<Command> commands) {
            int ready = published.size();
            return new CommandBatch(commands, ready, failed, unavailable,
                    ready + failed + unavailable == total);
        }
    }

    public static Session begin(List<Fact> facts) throws RegistryException {
        return new Session(facts);
    }
}
