package com.t4l.debug.logs;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.swing.TaskDescription;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class DateSearch
{
   /**
    * Holds only exact date matches and results found in download mode; results from
    * getAvailableLogIndex are not stored here.
    */
   static Map<Date, Long> dateToLogIndexMap = new HashMap<Date, Long>();

   //NOTE: This algorithm assumes that the logs are inserted into the system in chronological order.
   public static long getLogIndex(Date date, boolean downloadLogs, Cancellable cancellable)
         throws UserCancelledException
   {
      if (date == null)
      {
         throw new NullPointerException();
      }
      if (cancellable == null)
      {
         cancellable = new TaskDescription();
      }
      int depth = 0;
      StringBuffer log = new StringBuffer();
      try
      {
         Long l = dateToLogIndexMap.get(date);
         if (l == null)
         {
            if (!downloadLogs)
            {
               return getAvailableLogIndex(date, cancellable);
            }
            // Bounds move to the index of the report returned, not to mid. When a probe on min falls
            // before the date, min moves onto max so that max is probed too: with min=10 and max=11,
            // log 10 before the date makes 11 the next probe, and the result is 11 if it isn't
            // before the date, else 12, past every log.
            long min = 240140l, max = LogReport.theoreticalMax;
            while (l == null)
            {
               if (cancellable.isCancelled())
                  throw new UserCancelledException();
               // Halving a long range needs fewer than 64 steps, so passing 200 means the bounds
               // stopped converging; the trace of each step is printed before failing.
               if (++depth > 200)
               {
                  System.err.println(log);
                  throw new RuntimeException("Looping detected");
               }
               // Cancellation is polled once per probe, so a cancel takes effect before the next
               // log is fetched.
               long mid = (max + min) / 2;
               LogReport current = LogReport.get(mid, true);
               if (current == null)
                  throw new RuntimeException("Missing log " + mid);
               Date currentDate = current.getDate();
               if (currentDate.after(date))
               {
                  log.append("[" + min + ", " + max + "] mid=" + mid + ", after\n");
                  if (max == current.index)
                     l = max;
                  max = current.index;
               }
               else if (currentDate.before(date))
               {
                  log.append("[" + min + ", " + max + "] mid=" + mid + ", before\n");
                  if (min == max)
                     l = max + 1;
                  min = min == current.index ? max : current.index;
               }
               else
               {
                  l = Long.valueOf(current.index);
               }
            }
            dateToLogIndexMap.put(date, l);
         }
         return l.longValue();
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }

   protected static long getAvailableLogIndex(Date date, Cancellable cancellable)
   {
      if (date == null)
      {
         throw new NullPointerException();
      }
      if (cancellable == null)
      {
         cancellable = new TaskDescription();
      }
      int depth = 0;
      StringBuffer log = new StringBuffer();
      try
      {
         // The search runs over positions in this array and returns the stored index. An empty
         // mask makes max -1 and mid 0, so list[0] throws.
         long[] list = LogReport.logMask.toArray();
         int min = 0;
         int max = list.length - 1;
         for (;;)
         {
            if (cancellable.isCancelled())
               throw new UserCancelledException();
            if (++depth > 200)
            {
               System.err.println(log);
               throw new RuntimeException("Looping detected");
            }
            // With min=0 and max=4 the first probe is list[2]; the search returns the first log not
            // before the date, or the index past the newest log when every log is before it.
            int mid = (max + min) / 2;
            LogReport current = LogReport.get(list[mid], false);
            if (current == null)
               throw new RuntimeException("Missing log " + list[mid]);
            Date currentDate = current.getDate();
            if (currentDate.after(date))
            {
               log.append("[" + min + ", " + max + "] mid=" + mid + ", after\n");
               if (max == mid)
                  return list[max];
               max = mid;
            }
            else if (currentDate.before(date))
            {
               log.append("[" + min + ", " + max + "] mid=" + mid + ", before\n");
               if (min == max)
                  return list[max] + 1;
               min = min == mid ? max : mid;
            }
            else
            {
               return list[mid];
            }
         }
      }
      catch (IOException e)
      {
         throw new RuntimeException(e);
      }
   }
}
