// An item of a timeline's item list (Timeline.items), as Skater sees it; the timeline ticks it as an Entity.
public interface TimelineItem extends Entity {
}
