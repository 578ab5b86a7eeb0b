/*
 * Pairs a subscription with the scheduler that decides whether messaging starts.
 */
package services

import local.Scheduler

class EventSubscription(val scheduler: Scheduler)
