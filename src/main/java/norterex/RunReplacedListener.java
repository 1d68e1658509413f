/*
 * A change handler that watches one live run registration. On any change it checks whether the
 * panel's run table still maps the registration's key to that same registration. Once the table no
 * longer does, it detaches itself and schedules work on the UI thread. The shared pending flag
 * lets this happen at most once. If the panel or its control is already disposed by then, the
 * future is completed with null instead of running the callback.
 */
package norterex;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;

final class RunReplacedListener implements ChangeHandler {
   final LiveAgentRun registration;
   final AtomicBoolean pending;
   final CompletableFuture future;
   final Runnable callback;
   final AgentPanel owner;

   RunReplacedListener(AgentPanel owner, LiveAgentRun registration, AtomicBoolean pending, CompletableFuture future, Runnable onFired) {
      this.owner = owner;
      this.registration = registration;
      this.pending = pending;
      this.future = future;
      this.callback = onFired;
   }

   @Override
   public void handleChange(@NotNull WorkflowChange change) {
      this.refresh();
   }

   // fires once, after the registered change source has been replaced
   final void refresh() {
      if (this.owner.runs.find(this.registration.getKey()) != this.registration
         && this.pending.compareAndSet(false, true)) {
         this.registration.removeListener(this);
         CompletableFuture pendingFuture = this.future;
         Runnable onFired = this.callback;
         EdtRunner.runOnUi(() -> {
            // On disposal the callback is skipped, so completing the future here releases anything
            // waiting on it.
            if (this.owner.isDisposed.getAsBoolean() || this.owner.getControl().isDisposed()) {
               pendingFuture.complete(null);
               return;
            }

            onFired.run();
         });
      }
   }
}
