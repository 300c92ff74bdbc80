package com.caltelin.tabgame.client.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Full-Fletched TaskMonitor. Every task should pass a TaskMonitor object to show the progress of its work. A TaskMonitor can
 * create sub-TaskMonitor, for example if some work can be splitted into smaller tasks. A global TaskMonitor can be created to
 * monitor a complex action. Then it can be split into smaller work steps, each of them having their own TaskMonitor. Then
 * updating every TaskMonitor object will also update the overlying TaskMonitor or global TaskMonitor.
 * 
 * Not every system service is cancelable. In that case, a CancelHandler can be registered to react if the user wants to cancel
 * an action. If a monitored System service is not cancelable and the it is noticed that the action has been canceled, it should
 * notify its monitor and pass through the rest of the instructions normally so the monitor is done all its work considered
 * canceled by its originating task.
 * 
 */

public class TaskMonitor implements MonitorChangeHandler {
  
  private static final String LOG_TAG = TaskMonitor.class.getName();
  /** what is the current work done and how much work is to do */
  private int workDone;
  /**
   * Fixed at construction. Only workDone changes over the monitor's life.
   */
  private final int max;
  private String message;
  /** list containing every sub TaskMonator object this TaskMonitor has defined */
  private final List<TaskMonitor> subMonitors = new ArrayList<>();
  /** handler notified of any changes made on this TaskMonitor */
  private final MonitorChangeHandler parentHandler;
  /** handler notified if the task is canceled */
  private final CancelHandler cancelHandler;


  /**
   * Creates a cancelable TaskMonitor.
   * 
   * @param message
   *            initial message describing the nature task and the way it progresses
   * @param max
   *            the amount of work to do
   * @param parentHandler
   *            handler to be called on changes and to notify completion
   * @param cancelHandler
   *            handler to be called if the task is canceled
   */
  public TaskMonitor(String message, int max, MonitorChangeHandler parentHandler, CancelHandler cancelHandler) {
    this.parentHandler = parentHandler;
    this.cancelHandler = cancelHandler;
    this.message       = message;
    this.max           = max;
  }


  /**
   * Creates a non-cancelable TaskMonitor.
   * 
   */
  public TaskMonitor(String message, int max, MonitorChangeHandler parentHandler) {
    this(message, max, parentHandler, null);
  }


  /**
   * Returns the work done by this TaskMonitor and its direct sub TaskMonitors.
   */
  public int getTotalDone() {
    int currentTotalWork = getDone();

    synchronized (subMonitors) {
      for (TaskMonitor monitor : subMonitors) {
        currentTotalWork += monitor.getDone();
      } // for
    }
    return currentTotalWork;
  }


  /**
   * Returns the total amount of work this TaskMonitor is tracking
   */
  public int getTotalMax() {
    int currentTotalWork = getMax();
    synchronized (subMonitors) {
      for (TaskMonitor monitor : subMonitors) {
        currentTotalWork += monitor.getMax();
      } // for
    }

    return currentTotalWork;
  }


  /**
   * Creates a new task monitor based on this monitor.
   * 
   * @param units
   *            the number of units of work of the sub task
   * @param monitored
   *            handler notified if the sub task is canceled
   * @param subMessage
   *            initial message of the sub task
   * @return a new sub-TaskMonitor responsible for the given units of work
   */
  public TaskMonitor createNewSubMonitor(int units, CancelHandler monitored, String subMessage) {
    // Each child must add a positive amount to its parent's total max. A child with max 0 would
    // count as finished at once.
    if (units <= 0) {
      throw new IllegalArgumentException("The max value should be at least 1.");
    }

    // The child reports to this monitor, so each change bubbles up through onMonitorChange to the
    // root.
    TaskMonitor newChild = new TaskMonitor(subMessage, units, this, monitored);

    // synchronized on subTaskMonitors to have a consistent access to this list
    synchronized (subMonitors) {
      subMonitors.add(newChild);
    }

    return newChild;
  }


  /**
   * Cancel the execution of the current TaskMonitor and therefore the task it is reponsible for.
   */
  public void cancel() {
    // A child's cancel notifies up the tree, and the root's handler can call cleanUp. On the same
    // thread, cleanUp removes finished children from this list, so the loop iterates a copy.
    synchronized (subMonitors) {
      ArrayList<TaskMonitor> safeCopyList = new ArrayList<TaskMonitor>(subMonitors);

      // cancel all the subtasks (and therefore * their threads)
      for (TaskMonitor child : safeCopyList) {
        child.cancel();
      } // for

      // we have to stop the client thread doing the work;
      // the cancel handler runs on its own thread
      if (cancelHandler != null) {
        // doCancel runs on a new thread so the caller does not block on stopping the work. It may
        // still be running after this monitor is marked done.
        new Thread() {

          @Override
          public void run() {
            cancelHandler.doCancel();
          }
        }.start();
      }

      // Mark this TaskMonitor as done (since considered canceled).
      done();
    }
  }


  /**
   * @return max
   */
  public int getMax() {
    return max;
  }


  /**
   * @return work units done
   */
  public int getDone() {
    return workDone;
  }


  /**
   * Returns whether this TaskMonitor has ended (is done with its task) or not
   * 
   * @return true if this TaskMonitor has done all its work (or has been canceled), false otherwise
   */
  public boolean isFinished() {
    // True when done reaches max across this monitor and its direct children. Cancelling also
    // counts, because it sets done to max.
    int currentTotalWork = getTotalDone();

    return (currentTotalWork >= getTotalMax());
  }


  /**
   * Sets the message and the current progress of this TaskMonitor.
   * 
   * @param infoText
   *            the new message
   * @param currentProgress
   *            the current progress
   */
  public void startProgress(String infoText, int currentProgress) {
    // setMessage already notifies the parent. The second notification below carries the new
    // progress. Unlike worked, this method requires a non-null parent handler.
    setMessage(infoText);
    workDone = currentProgress;

    // notify parent TaskMonitor
    parentHandler.onMonitorChange(this);
  }


  /**
   * Sets the current progress of this TaskMonitor.
   * 
   * @param current
   *            the current progress
   */
  public void worked(int current) {
    // The value is absolute progress, not an increment, and it is not clamped to max.
    workDone = current;
    // notify parent TaskMonitor
    if (parentHandler != null) {
      parentHandler.onMonitorChange(this);
    }
  }


  /**
   * Clean up the TaskMonitor and of its sub TasksMonitor. All the sub TaskMonitor deemed done are removed.
   */
  public void cleanUp() {
    synchronized (subMonitors) {
      // Children are cleaned before being tested, so finished grandchildren go first. Removal uses
      // the iterator to stay valid inside the loop.
      Iterator<TaskMonitor> itTasks = subMonitors.iterator();

      while (itTasks.hasNext()) {
        TaskMonitor t = itTasks.next();
        t.cleanUp();

        if (t.isFinished()) {
          itTasks.remove();
        }
      } // while
    }
  }


  /**
   * Mark this TaskMonitor done.
   */
  public void done() {
    // Sets progress to max, which notifies the parent like any other progress update.
    worked(max);
  }


  /**
   * @return a message describing the TaskMonitor
   */
  public String getMessage() {
    return message;
  }


  /**
   * Use this method if to change the contextual information a progress monitor has to give.
   * 
   * @param message
   *            the new message
   */
  public void setMessage(String message) {
    this.message = message;
    // notify parent TaskMonitor if existing
    if (parentHandler != null) {
      parentHandler.onMonitorChange(this);
    }
    
  }


  /**
   * {@inheritDoc}
   * 
   * Notify the change handler attatched to this TaskMonitor about a change made to another monitor of the same tree
   */
  @Override
  public void onMonitorChange(TaskMonitor subMonitor) {
    // Forwards the changed monitor unchanged, so the root receives the monitor that actually
    // changed. This requires a parent handler.
    parentHandler.onMonitorChange(subMonitor);
  }


  @Override
  public String toString() {
    StringBuilder TaskMonitorAsString = new StringBuilder();
    TaskMonitorAsString.append("TaskMonitor [");

    if (message != null) {
      TaskMonitorAsString.append("message=");
      TaskMonitorAsString.append(message);
      TaskMonitorAsString.append(", ");
    }

    TaskMonitorAsString.append("workDone=");
    TaskMonitorAsString.append(workDone);
    TaskMonitorAsString.append(", max=");
    TaskMonitorAsString.append(max);
    TaskMonitorAsString.append(", ");

    synchronized (subMonitors) {
      TaskMonitorAsString.append("subMonitors=");
      TaskMonitorAsString.append(subMonitors);
    }

    TaskMonitorAsString.append("]");

    return TaskMonitorAsString.toString();
  }


}
